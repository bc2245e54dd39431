/*
 * Keeps one instance per state or settings class, keyed by a class key, and can pass that
 * collection through a Parcel. Lookups run through getStateModel, which builds a missing model
 * with its no-arg constructor, stores it, binds it to this holder and, for Settings, records its
 * initial state. The get overloads, getSettingsModel and getConfig all end there. Construction
 * also finds an event processor class by reflection, instantiates it and initialises it with this
 * list. writeToParcel dumps the Settings entries to a temporary file, and the Parcel constructor
 * reads that file back, rebuilds the map and binds every entry.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;
import ly.img.android.e_2;
import ly.img.android.m;
import ly.img.android.pesdk.backend.model.state.AssetConfig;

/**
 * This class holds all settingsList models and states.
 */
public class SettingsList implements Parcelable, SettingsHolderInterface {

    /**
     * Resolved once, when the class loads. If neither candidate package holds the class, the
     * static initialiser throws and SettingsList cannot be used.
     */
    public final static Class<? extends EventHandlerInterface> EVENT_PROCESSOR_CLASS = getEventProcessorClass();

    @SuppressWarnings("unchecked")
    private static Class<? extends EventHandlerInterface> getEventProcessorClass() {
        // Candidates are tried in array order, so the first package wins when both contain the
        // class.
        String[] packageNames = new String[]{e_2.c().getString(m.imgly_pesdk_module_package), e_2.b().getPackageName()};
        for (String packageName : packageNames) {
            // For example, a package "com.example.app" gives "com.example.app.IMGLYEvents".
            String className = packageName + ".IMGLYEvents";
            try {
                return (Class<? extends EventHandlerInterface>) Class.forName(className);
            } catch (ClassNotFoundException e1) {
                // A miss only prints the stack trace and moves on to the next package. The throw
                // below is reached only after every candidate fails.
                e1.printStackTrace();
            }
        }
        throw new RuntimeException("Could not find class \"" + packageNames[0] + ".PESDKEvents\" \n"
                + "Please add \"proguardFiles getDefaultProguardFile('proguard-android.txt'), 'proguard-rules.pro'\" to your build config and try again.\n"
                + "If this is not working add \"-keep " + packageNames[0] + ".PESDKEvents\" to your proguard rules");

    }

    @Override
    public IMGLYProduct getProduct() {
        return product;
    }

    /**
     * Maps a class key to its single live model. Entries are added one at a time by getStateModel
     * and setEventTracker, or all at once when read from a Parcel.
     */
    protected Map<Class<? extends StateObservable<?>>, StateObservable<?>> settingsList;
    private final IMGLYProduct product;

    /**
     * Synchronized, so two callers asking for the same missing class cannot both create and store
     * an instance. Because the map is keyed by translateToClassKey, classes that share a key share
     * one instance.
     */
    @SuppressWarnings("unchecked")
    public synchronized <StateClass extends StateObservable<?>> StateClass getStateModel(Class<StateClass> modelClass) {

        // Used only to name the class in the error message below.
        Class translatedClass = StateHandler.translateClass(product, modelClass);
        Class classKey = StateHandler.translateToClassKey(modelClass);

        StateObservable<?> stateModel = settingsList.get(classKey);

        if (stateModel == null) {
            try {
                Constructor<StateClass> constructor;
                try {
                    constructor = modelClass.getConstructor();
                } catch (Exception e) {
                    throw new RuntimeException("StateClass: \"" + translatedClass + "\" has no default constructor");
                }


                stateModel = constructor.newInstance();

                // The model is stored before onBind, so a lookup of this same class made while
                // binding finds this instance.
                settingsList.put(classKey, stateModel);
                stateModel.onBind(this);

                // saveInitState runs after binding, so the recorded initial state includes
                // whatever onCreate set.
                if (stateModel instanceof Settings) {
                    ((Settings) stateModel).saveInitState();
                }

            } catch (Exception e) {
                // Any failure, including the missing-constructor case above, surfaces as this
                // wrapping RuntimeException.
                throw new RuntimeException("Error while instance settings class", e);
            }
        }
        return (StateClass) stateModel;
    }

    @Override
    public boolean hasFeature(Feature feature) {
        return product.hasFeature(feature);
    }

    /**
     * Default SettingsList Constructor Note: Do not use it directly. This object will be initialised by the API.
     */
    @Deprecated
    public SettingsList() {
        this(IMGLYProduct.PESDK);
    }

    protected SettingsList(IMGLYProduct product) {
        this.product = product;

        // The map is created before the event processor below, because that processor's init
        // receives this list.
        settingsList = new ConcurrentHashMap<Class<? extends StateObservable<?>>, StateObservable<?>>();

        try {
            // Reflection failures are only printed, and the list stays usable without an
            // initialised event processor.
            EVENT_PROCESSOR_CLASS.getConstructor(StateHandler.class).newInstance(new Object[]{null}).init(this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the tracker under its exact runtime class, so a second tracker of the same class
     * replaces the first. The tracker is bound like a lazily created model, and the method returns
     * this for chaining.
     */
    public SettingsList setEventTracker(EventTracker eventTracker) {
        settingsList.put(eventTracker.getClass(), eventTracker);
        eventTracker.onBind(this);
        return this;
    }

    /**
     * Takes the given map as is, without binding its entries or creating an event processor.
     */
    protected SettingsList(IMGLYProduct product, HashMap<Class<? extends StateObservable<?>>, StateObservable<?>> settingsList) {
        this.product = product;
        this.settingsList = settingsList;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the product first and the dump file second; the Parcel constructor reads them in
        // the same order.
        dest.writeSerializable(product);
        Parcel tempParcel = Parcel.obtain();
        tempParcel.writeInt(settingsList.size());
        // Only Settings entries with a non-null key are written, each as its class key followed by
        // the parcelable value.
        for (Map.Entry<Class<? extends StateObservable<?>>, StateObservable<?>> entry : settingsList.entrySet()) {
            if (entry.getValue() instanceof Settings) {
                if (entry.getKey() != null) {
                    tempParcel.writeSerializable(entry.getKey());
                    tempParcel.writeParcelable((Settings) entry.getValue(), flags);
                }
            }
        }
        byte[] bytes = tempParcel.marshall();
        try {
            // The marshalled bytes go to a temp file, and only the File reference travels in dest.
            File tempFile = File.createTempFile("settingsFile", "dump");
            tempFile.deleteOnExit();
            BufferedOutputStream tempOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
            try {
                tempOutputStream.write(bytes);
            } finally {
                tempOutputStream.close();
            }
            dest.writeSerializable(tempFile);
        } catch (IOException e) {
            e.printStackTrace();
            // A null file marks the dump as missing, and the reader then starts with an empty map.
            dest.writeSerializable(null);
        }
        tempParcel.recycle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    protected SettingsList(Parcel in) {
        product = (IMGLYProduct) in.readSerializable();
        Parcel tempParcel = Parcel.obtain();
        FileInputStream tempInputStream = null;
        try {
            File tempFile = (File) in.readSerializable();
            if (tempFile == null) {
                throw new IOException("No settings dump file");
            }
            tempInputStream = new FileInputStream(tempFile);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[16384];

            // Copies the file in 16384-byte chunks until read returns -1 at end of file.
            while ((nRead = tempInputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();
            byte[] bytes = buffer.toByteArray();

            tempParcel.unmarshall(bytes, 0, bytes.length);
            // Rewinds after unmarshall so that reading starts at the stored entry count.
            tempParcel.setDataPosition(0);

            int size = tempParcel.readInt();

            Map<Class<? extends StateObservable<?>>, StateObservable<?>> list = new HashMap<>(size);
            for (int i = 0; i < size; i++) {
                Class<? extends Settings<?>> key = (Class<? extends Settings<?>>) tempParcel.readSerializable();
                if (key != null) {
                    // Each value is read with its key's class loader so the concrete Settings
                    // subclass can be found.
                    Settings<?> value = tempParcel.readParcelable(key.getClassLoader());
                    list.put(key, value);
                }
            }
            settingsList = new HashMap<Class<? extends StateObservable<?>>, StateObservable<?>>(list);

            // Every entry is bound before any saveInitState call, so each model's onCreate can
            // already reach the others through this list.
            for (StateObservable<?> observable : list.values()) {
                observable.onBind(this);
            }

            for (StateObservable<?> observable : list.values()) {
                if (observable instanceof Settings) {
                    ((Settings) observable).saveInitState();
                }
            }

            tempInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (tempInputStream != null) {
                    tempInputStream.close();
                }
            } catch (IOException ignored) {
            }
            // On an IO failure the list starts empty instead of failing, and models are then
            // created on demand.
            settingsList = new HashMap<Class<? extends StateObservable<?>>, StateObservable<?>>();
        }
        tempParcel.recycle();

    }


    @Override
    public <StateClass extends Settings<?>> StateClass getSettingsModel(Class<StateClass> settingsClass) {
        return getStateModel(settingsClass);
    }

    /**
     * Shorthand for getSettingsModel, which passes the call to getStateModel.
     */
    public synchronized <StateClass extends Settings<?>> StateClass get(Class<StateClass> settingsClass) {
        return getSettingsModel(settingsClass);
    }

    public synchronized <StateClass extends Settings<?>> StateClass get(KClass<StateClass> settingsClass) {
        // Overload taking a KClass; it is converted to its Java class and then served like the Class overload.
        return getSettingsModel(JvmClassMappingKt.getJavaClass(settingsClass));
    }

    public static final Creator<SettingsList> CREATOR = new Creator<SettingsList>() {
        @Override
        public SettingsList createFromParcel(Parcel in) {
            return new SettingsList(in);
        }

        @Override
        public SettingsList[] newArray(int size) {
            return new SettingsList[size];
        }
    };

    /**
     * Returns the AssetConfig model, creating and binding it on first use.
     */
    public AssetConfig getConfig() {
        return getSettingsModel(AssetConfig.class);
    }
}
