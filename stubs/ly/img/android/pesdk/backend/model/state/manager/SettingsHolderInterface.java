// Stand-in for the editor SDK's settings holder: what a SettingsList or a StateHandler offers its models.
package ly.img.android.pesdk.backend.model.state.manager;

import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;

public interface SettingsHolderInterface {
    IMGLYProduct getProduct();

    <StateClass extends Settings<?>> StateClass getSettingsModel(Class<StateClass> settingsClass);

    boolean hasFeature(Feature feature);
}
