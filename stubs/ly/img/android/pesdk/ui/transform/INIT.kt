// Stand-in for the editor SDK module's generated init; the module has nothing to register on a settings holder here.
package ly.img.android.pesdk.ui.transform

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface

@Suppress("UNUSED_PARAMETER")
class INIT(state: SettingsHolderInterface)
