// Stand-in for the editor SDK's layer list: the layers of the stage, in drawing order, and the selected one.
package ly.img.android.pesdk.backend.model.state;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;

public class LayerListSettings extends ImglySettings {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final List<AbsLayerSettings> layerSettingsList = new ArrayList<>();
    private AbsLayerSettings selected;
    private float[] backgroundColor = {0f, 0f, 0f, 1f};

    public List<AbsLayerSettings> getLayerSettingsList() {
        return layerSettingsList;
    }

    public float[] getBackgroundColor() {
        return backgroundColor;
    }

    public AbsLayerSettings getSelected() {
        return selected;
    }

    public AbsLayerSettings getActive() {
        return selected;
    }

    public void setSelected(AbsLayerSettings layer) {
        if (selected != null) selected.setInEditMode(false);
        selected = layer;
        if (layer != null) layer.setInEditMode(true);
        dispatchEvent("LayerListSettings.SELECTED_LAYER");
    }

    public void acquireLayerReadLock() {
        lock.readLock().lock();
    }

    public void releaseLayerReadLock() {
        lock.readLock().unlock();
    }
}
