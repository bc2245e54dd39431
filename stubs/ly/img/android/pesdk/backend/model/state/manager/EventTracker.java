// Stand-in for the editor SDK's EventTracker: a state observable that a SettingsList carries for analytics.
package ly.img.android.pesdk.backend.model.state.manager;

public abstract class EventTracker extends StateObservable<Enum<?>> {
    @Override
    protected void onBind(SettingsHolderInterface settingsHolder) {
        super.onBind(settingsHolder);
    }
}
