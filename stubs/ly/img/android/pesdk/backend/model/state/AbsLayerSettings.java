// Stand-in for the editor SDK's layer settings base: settings that own one layer of the stage.
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.backend.layer.base.LayerI;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;

public abstract class AbsLayerSettings extends ImglySettings {
    protected final Lock layerCreationLock = new ReentrantLock();
    private LayerI layer;
    private boolean inEditMode;

    public AbsLayerSettings() {
        super();
    }

    protected AbsLayerSettings(Parcel in) {
        super(in);
    }

    protected abstract LayerI createLayer();

    /** The layer, created on first use. */
    public LayerI getLayer() {
        layerCreationLock.lock();
        try {
            if (layer == null) layer = createLayer();
            return layer;
        } finally {
            layerCreationLock.unlock();
        }
    }

    public Integer layerCanvasMode() {
        return null;
    }

    public String getLayerToolId() {
        return null;
    }

    public boolean isSingleton() {
        return false;
    }

    public float getScaleDownFactor() {
        return 1f;
    }

    public void bringToFront() {
    }

    public void onAttached() {
    }

    public void onDetached() {
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
        dispatchEvent("AbsLayerSettings.EDIT_MODE");
    }
}
