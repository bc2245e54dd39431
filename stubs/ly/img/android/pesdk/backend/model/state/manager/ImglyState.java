// Stand-in for the editor SDK's ImglyState: a runtime state that is not parcelled with the settings.
package ly.img.android.pesdk.backend.model.state.manager;

public abstract class ImglyState extends StateObservable<Enum<?>> {
    public ImglyState() {
        super();
    }
}
