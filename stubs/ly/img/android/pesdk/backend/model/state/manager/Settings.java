// Stand-in for the editor SDK's Settings: a parcelable state whose values can be saved and reverted.
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.pesdk.backend.model.constant.RevertStrategy;

public abstract class Settings<EventEnum extends Enum<?>> extends StateObservable<EventEnum> implements Parcelable {
    private SaveState initState;

    public Settings() {
        super();
    }

    public Settings(Parcel in) {
        super(in);
    }

    /**
     * In this stub every settings class answers false here, so hasChanges below, and
     * StateHandler's hasChanges and hasModelNonDefaultValues, answer false as well; the SDK's
     * settings report whether any of their values differs from its default.
     */
    public boolean hasNonDefaults() {
        return false;
    }

    public boolean hasChanges() {
        return hasNonDefaults();
    }

    public void saveInitState() {
        initState = new SaveState(this);
    }

    public void revertState() {
        if (initState != null) revertState(initState);
    }

    public void revertState(SaveState saveState) {
        if (this instanceof ImglySettings && saveState.dump != null) {
            ((ImglySettings) this).restoreValueDump(saveState.dump);
        }
    }

    public <T extends Settings<?>> T getSettingsModel(Class<T> settingsClass) {
        return getStateModel(settingsClass);
    }

    public static class SaveState {
        final Object[] dump;

        public SaveState(Settings<?> settings) {
            dump = settings instanceof ImglySettings ? ((ImglySettings) settings).createValueDump() : null;
        }

        public static Object createDumpByStrategy(Object value, RevertStrategy strategy) {
            switch (strategy) {
                case NONE:
                    return null;
                case CLONE_REVERT:
                    return cloneOf(value);
                case REVERTIBLE_INTERFACE:
                    return value instanceof Revertible ? ((Revertible) value).createSavedState() : null;
                case SETTINGS_LIST_REVERT:
                    List<SettingsListHistoryItem> items = new ArrayList<>();
                    for (Object item : (List<?>) value) items.add(new SettingsListHistoryItem((Settings<?>) item));
                    return items;
                default:
                    return value;
            }
        }

        public static Object unwrapDumpByStrategy(Object dump, RevertStrategy strategy) {
            return strategy == RevertStrategy.CLONE_REVERT ? cloneOf(dump) : dump;
        }

        private static Object cloneOf(Object value) {
            if (value == null) return null;
            try {
                return value.getClass().getMethod("clone").invoke(value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(value.getClass() + " can not be cloned", e);
            }
        }

        public static class SettingsListHistoryItem {
            public final Settings<?> layerSettings;
            private final SaveState state;

            SettingsListHistoryItem(Settings<?> layerSettings) {
                this.layerSettings = layerSettings;
                this.state = new SaveState(layerSettings);
            }

            public void revertState() {
                layerSettings.revertState(state);
            }
        }
    }
}
