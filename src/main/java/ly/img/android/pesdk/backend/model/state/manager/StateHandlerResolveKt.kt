/*
 * Builds lazy delegates that fetch a state model by its reified class, from the bound stateHandler
 * or from an observable's own getStateModel; overloads given a non-null settings instance return
 * it and skip the lookup.
 */
@file:JvmName("StateHandlerResolveKt")

package ly.img.android.pesdk.backend.model.state.manager

inline fun <reified T : StateObservable<*>> StateHandlerBindable.stateHandlerResolve(): Lazy<T> = lazy { stateHandler.getStateModel(T::class.java) }

inline fun <reified T : StateObservable<*>> StateHandlerBindable.stateHandlerResolve(settings: T?): Lazy<T> =
  lazy {
    settings ?: stateHandlerResolve<T>().value
  }

inline fun <reified T : StateObservable<*>> StateObservable<*>.stateHandlerResolve(): Lazy<T> = lazy { getStateModel(T::class.java) }

inline fun <reified T : StateObservable<*>> StateObservable<*>.stateHandlerResolve(settings: T?): Lazy<T> =
  lazy {
    settings ?: stateHandlerResolve<T>().value
  }
