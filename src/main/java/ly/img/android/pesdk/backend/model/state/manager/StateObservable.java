package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.utils.CallSet;
import ly.img.android.s.a;

/**
 * Base class for all settings and other runtime states, allowing an easy communication between each other.
 * <p/>
 * Every settings class must have a no-arg constructor.
 */
public abstract class StateObservable<EventEnum extends Enum<?>> {

    /**
     * Class data goes first, then product. The Parcel constructor reads them back in this order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        a.b(getClass(), dest);
        dest.writeSerializable(product);
    }

    /**
     * Held weakly, so a bound holder can be collected; after that getSettingsHolder returns null.
     */
    private WeakReference<SettingsHolderInterface> settingsHolderWeakReference;

    /**
     * Set only by onBind(SettingsHolderInterface), never by onBind(StateHandler).
     */
    protected boolean isConfigObject = false;
    private EventCallSet eventCallSet = new EventCallSet();
    /**
     * Stays UNKNOWN until the object is bound or restored from a parcel.
     */
    private IMGLYProduct product = IMGLYProduct.UNKNOWN;

    public boolean isFrozen() {
        // Never frozen here; subclasses override this to block callbacks and events.
        return false;
    }

    @Deprecated
    public StateObservable(Class<? extends Enum> enumClass) {
        settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(null);
    }

    public StateObservable() {
        settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(null);
    }

    synchronized public void addCallback(EventListenerInterface callback) {
        // Adding to a frozen object is only logged, while removing throws.
        if (isFrozen()) {
            Log.w("Settings", getClass().getName() + " Object is frozen and can not have an callback");
            return;
        }
        eventCallSet.add(callback);
    }


    synchronized public void removeCallback(EventListenerInterface callback) {
        if (isFrozen()) {
            throw new RuntimeException(getClass().getName() + " is frozen and can not have an callback");
        }
        eventCallSet.remove(callback);
    }

    protected void dispatchEvent(String event) {
        // A frozen object dispatches nothing, neither to the handler nor to its own callbacks.
        if (isFrozen()) {
            return;
        }

        StateHandler settingsHandler = getSettingsHandler();
        // Only a bound StateHandler gets the event. The handler is notified before the object's
        // own callbacks, which are told in any case.
        if (settingsHandler != null) {
            settingsHandler.dispatchEvent(event);
        }
        eventCallSet.notifyPropertyChanged(event);
    }

    public final IMGLYProduct getProduct() {
        // While the product is UNKNOWN it comes from the holder, so a holder must be bound.
        IMGLYProduct product = this.product;
        if (product != IMGLYProduct.UNKNOWN) {
            return product;
        }

        return getSettingsHolder().getProduct();
    }

    protected void unBind() {
        SettingsHolderInterface settingsHolderInterface = getSettingsHolder();
        // Only a StateHandler registration is undone. The product stays as it was.
        if (settingsHolderInterface instanceof StateHandler) {
            ((StateHandler) settingsHolderInterface).unregisterSettingsEventListener(this);
        }
        settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(null);
    }

    //////////////////////////////////////////////////////////////////////////////////
    /////////////////////////// StateHandler Interaction ////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * Return the StateHandler that this StateObservable is bound to.
     *
     * @return StateHandler or null
     */
    public StateHandler getSettingsHandler() {
        SettingsHolderInterface settingsHolder = getSettingsHolder();
        return settingsHolder instanceof StateHandler ? (StateHandler) settingsHolder : null;
    }

    public SettingsHolderInterface getSettingsHolder() {
        return settingsHolderWeakReference.get();
    }

    public <StateClass extends StateObservable<?>> StateClass getStateModel(KClass<StateClass> kClass) {
        return getStateModel(JvmClassMappingKt.getJavaClass(kClass));
    }

    @SuppressWarnings("unchecked")
    public <StateClass extends StateObservable<?>> StateClass getStateModel(Class<StateClass> modelClass) {
        SettingsHolderInterface settingsHolder = settingsHolderWeakReference.get();


        if (settingsHolder == null) {
            throw new StateUnbindedException();
        } else {
            if (settingsHolder instanceof StateHandler) {
                // Lookup order: a StateHandler serves everything, then any holder serves Settings,
                // then a SettingsList serves other states.
                return ((StateHandler) settingsHolder).getStateModel(modelClass);
            } else if (Settings.class.isAssignableFrom(modelClass)) {
                // Settings are also served by a holder that is not a StateHandler
                return (StateClass) settingsHolder.getSettingsModel((Class<? extends Settings<?>>) modelClass);
            } else if (settingsHolder instanceof SettingsList) {
                return ((SettingsList) settingsHolder).getStateModel(modelClass);
            } else {
                try {
                    // Fallback for other holders: a fresh, unbound instance on every call, never
                    // cached.
                    return modelClass.newInstance();
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public StateObservable<?> getStateModel(String className) {
        SettingsHolderInterface settingsHolder = settingsHolderWeakReference.get();

        // Lookup by name works only through a StateHandler; any other holder, or none, throws.
        if (settingsHolder instanceof StateHandler) {
            return ((StateHandler) settingsHolder).getStateModel(className);
        } else {
            throw new StateUnbindedException();
        }
    }

    protected final boolean hasFeature(Feature feature) {
        return getProduct().hasFeature(feature);
    }

    public int describeContents() {
        return 0;
    }


    /**
     * Called each time this object is bound to a settings holder.
     */
    protected void onCreate() {

    }

    /**
     * @param settingsClass the settings class that will be checked
     * @return true if that specific settingsList has a value which is not the default value. If this object
     * is bound to a holder that is not a StateHandler, this will always return false.
     */
    protected boolean hasModelNonDefaultValue(Class<? extends Settings<?>> settingsClass) {
        SettingsHolderInterface settingsHolder = settingsHolderWeakReference.get();
        // No holder throws. A holder that is not a StateHandler yields false.
        if (settingsHolder == null) {
            throw new StateUnbindedException();
        } else if (settingsHolder instanceof StateHandler) {
            return ((StateHandler) settingsHolder).hasModelNonDefaultValues(settingsClass);
        }
        return false;
    }

    /**
     * @param settingsName the settings class that will be checked
     * @return true if that specific settingsList has a value which is not the default value. If this object
     * is bound to a holder that is not a StateHandler, this will always return false.
     */
    protected boolean hasModelNonDefaultValue(String settingsName) {
        SettingsHolderInterface settingsHolder = settingsHolderWeakReference.get();
        if (settingsHolder == null) {
            throw new StateUnbindedException();
        } else if (settingsHolder instanceof StateHandler) {
            return ((StateHandler) settingsHolder).hasModelNonDefaultValues(settingsName);
        }
        return false;
    }

    /**
     * Only use this method if you really need that check!
     */
    protected boolean hasStateHandler() {
        return getSettingsHolder() instanceof StateHandler;
    }

    protected void onBind(StateHandler settingsHandler) {
        IMGLYProduct product = this.product;
        this.product = settingsHandler.getProduct();
        // A product known before binding must match the handler's product, otherwise the object is
        // rejected as mixed settings.
        if (product != IMGLYProduct.UNKNOWN && this.product != product) {
            throw new IllegalArgumentException("Mixed Settings, found " + product + " Settings in " + this.product + " config");
        }
        settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(settingsHandler);
        // onCreate runs before the object is registered as an event listener.
        onCreate();
        settingsHandler.registerSettingsEventListener(this);
    }

    protected void onBind(SettingsHolderInterface settingsHolder) {
        IMGLYProduct product = this.product;
        this.product = settingsHolder.getProduct();
        if (product != IMGLYProduct.UNKNOWN && this.product != product) {
            throw new IllegalArgumentException("Mixed Settings, found " + product + " Settings in " + this.product + " config");
        }
        // Binding to a plain holder marks this object as a config object.
        isConfigObject = true;
        settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(settingsHolder);
        onCreate();
    }


    ////////////////////////////////////////////////////////////////////////////////
    /////////////////////////// Setting need parcel support ////////////////////////
    ////////////////////////////////////////////////////////////////////////////////


    protected StateObservable(Parcel in) {
        settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(null);
        // A null parcel is allowed and leaves the defaults set above.
        if (in != null) {
            a.a(getClass(), in);
            product = (IMGLYProduct) in.readSerializable();
        }
    }

    private static final class EventCallSet extends CallSet<EventListenerInterface> {
        public void notifyPropertyChanged(String event) {
            Iterator<EventListenerInterface> iterator = iterator();
            while (iterator.hasNext()) {
                // Each listener gets the event string in the order the CallSet iterator yields
                // them.
                iterator.next().onStateChangeEvent(event);
            }
        }
    }

    public static class StateUnbindedException extends RuntimeException {
        StateUnbindedException() {
            super("This stateClass model must be attach to a StateHandler before you can call this action");
        }
    }
}
