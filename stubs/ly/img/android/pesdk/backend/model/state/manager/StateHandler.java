// Stand-in for the editor SDK's StateHandler: the live holder of an editor's settings and states,
// which creates them on demand, binds them and dispatches their events.
package ly.img.android.pesdk.backend.model.state.manager;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;
import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;

public class StateHandler implements SettingsHolderInterface {
    private static int nextId;

    public static class StateHandlerNotFoundException extends Exception {
        public StateHandlerNotFoundException() {
            super("No StateHandler found in this context");
        }
    }

    /** Implemented by the screens that own a StateHandler. */
    public interface Provider {
        StateHandler getStateHandler();
    }

    private final SettingsList settingsList;
    private final Map<Class<?>, StateObservable<?>> states = new ConcurrentHashMap<>();
    private final ImglyEventDispatcher dispatcher;
    private final int id;

    public StateHandler(Context context) {
        this(context, new SettingsList());
    }

    public StateHandler(Context context, SettingsList settingsList) {
        this.settingsList = settingsList;
        synchronized (StateHandler.class) {
            id = ++nextId;
        }
        try {
            dispatcher = (ImglyEventDispatcher) SettingsList.EVENT_PROCESSOR_CLASS.getConstructor(StateHandler.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        states.putAll(settingsList.settingsList);
        for (StateObservable<?> state : states.values()) state.onBind(this);
    }

    public static StateHandler findInViewContext(Context context) throws StateHandlerNotFoundException {
        while (context instanceof ContextWrapper) {
            if (context instanceof Provider) return ((Provider) context).getStateHandler();
            context = ((ContextWrapper) context).getBaseContext();
        }
        throw new StateHandlerNotFoundException();
    }

    public int getId() {
        return id;
    }

    @Override
    public IMGLYProduct getProduct() {
        return settingsList.getProduct();
    }

    @Override
    public boolean hasFeature(Feature feature) {
        return getProduct().hasFeature(feature);
    }

    /** The product's own class for a base settings class, e.g. PhotoEditorSaveSettings for SaveSettings. */
    public static Class<?> translateClass(IMGLYProduct product, Class<?> modelClass) {
        String prefix = product == IMGLYProduct.VESDK ? "VideoEditor" : "PhotoEditor";
        try {
            Class<?> translated = Class.forName(modelClass.getPackage().getName() + "." + prefix + modelClass.getSimpleName());
            if (modelClass.isAssignableFrom(translated)) return translated;
        } catch (ClassNotFoundException ignored) {
        }
        return modelClass;
    }

    /** The key under which a model is kept: the base class for a product's own settings class. */
    public static Class<?> translateToClassKey(Class<?> modelClass) {
        Class<?> base = modelClass.getSuperclass();
        String name = modelClass.getSimpleName();
        if (base != null && (name.equals("PhotoEditor" + base.getSimpleName()) || name.equals("VideoEditor" + base.getSimpleName()))) {
            return base;
        }
        return modelClass;
    }

    @SuppressWarnings("unchecked")
    public <T extends StateObservable<?>> T getStateModel(Class<T> modelClass) {
        Class<?> key = translateToClassKey(modelClass);
        StateObservable<?> state = states.get(key);
        if (state == null) {
            synchronized (this) {
                state = states.get(key);
                if (state == null) {
                    try {
                        state = (StateObservable<?>) translateClass(getProduct(), modelClass).getConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException("Error while instance state class " + modelClass, e);
                    }
                    states.put(key, state);
                    state.onBind(this);
                    if (state instanceof Settings) ((Settings<?>) state).saveInitState();
                }
            }
        }
        return (T) state;
    }

    @SuppressWarnings("unchecked")
    public StateObservable<?> getStateModel(String className) {
        try {
            return getStateModel((Class<StateObservable<?>>) Class.forName(className));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public <T extends StateObservable<?>> T get(KClass<T> modelClass) {
        return getStateModel(JvmClassMappingKt.getJavaClass(modelClass));
    }

    @Override
    public <T extends Settings<?>> T getSettingsModel(Class<T> settingsClass) {
        return getStateModel(settingsClass);
    }

    public boolean hasModelNonDefaultValues(Class<? extends Settings<?>> settingsClass) {
        StateObservable<?> state = states.get(translateToClassKey(settingsClass));
        return state instanceof Settings && ((Settings<?>) state).hasNonDefaults();
    }

    public boolean hasModelNonDefaultValues(String className) {
        for (StateObservable<?> state : states.values()) {
            if (state instanceof Settings && className.equals(state.getClass().getName())) return ((Settings<?>) state).hasNonDefaults();
        }
        return false;
    }

    public boolean hasChanges() {
        for (StateObservable<?> state : states.values()) {
            if (state instanceof Settings && ((Settings<?>) state).hasChanges()) return true;
        }
        return false;
    }

    /** A new SettingsList that holds the current settings. */
    public SettingsList createSettingsListDump() {
        HashMap<Class<? extends StateObservable<?>>, StateObservable<?>> dump = new HashMap<>();
        for (Map.Entry<Class<?>, StateObservable<?>> entry : states.entrySet()) {
            if (entry.getValue() instanceof Settings) dump.put(key(entry.getKey()), entry.getValue());
        }
        return new SettingsList(getProduct(), dump);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends StateObservable<?>> key(Class<?> c) {
        return (Class<? extends StateObservable<?>>) c;
    }

    public void registerSettingsEventListener(Object listener) {
        dispatcher.register(listener);
    }

    public void unregisterSettingsEventListener(Object listener) {
        dispatcher.unregister(listener);
    }

    public void dispatchEvent(String event) {
        dispatcher.dispatch(event);
    }
}
