package ly.img.android.pesdk.backend.model.state.manager

/** Setup binding for [StateHandler] */
interface StateHandlerBindable {

  /** the StateHandler */
  var stateHandler: StateHandler

  /**
   * bind given StateHandler with this object
   * */
  fun bindStateHandler(stateHandler: StateHandler) {
    // A later call replaces the previously bound handler.
    this.stateHandler = stateHandler
  }

}
