// Stand-in for the editor SDK's event processor entry: set up the modules of a settings holder.
package ly.img.android.pesdk.backend.model.state.manager;

public interface EventHandlerInterface {
    void init(SettingsHolderInterface settingsHolder);
}
