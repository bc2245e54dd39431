/*
 * Base class for one GL render step. render() runs glSetup once, marks the step dirty when the
 * source texture's handle or change count differs from the previous call, and then passes the
 * source to doOperation. flagAsDirty lets state changes mark the step as well and notifies an
 * optional Callback. onRelease drops the callback and sets needSetup, so glSetup runs again on the
 * next render.
 */
package ly.img.android.pesdk.backend.operator.preview;

import ly.img.android.opengl.canvas.GlBase;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public abstract class GlOperation extends GlBase {
    /**
     * Set to true here and in flagAsDirty; nothing shown here ever sets it back to false.
     */
    private volatile boolean isDirty = true;
    private volatile boolean hasDirtyRedrawRequest = true;

    private volatile boolean isSourceDirty = true;
    /**
     * -1 never equals a real handle or the 0 used for a null source, so the first render always
     * counts as a source change.
     */
    private int lastSourceTextureHandle = -1;
    private long lastSourceTextureChangeCount = -1L;
    protected boolean needSetup = true;
    protected int stageWidth;
    protected int stageHeight;
    private Callback callback;

    protected GlOperation() {
    }

    public void flagAsDirty() {
        // Records whether the step was already dirty when it was flagged again.
        hasDirtyRedrawRequest |= isDirty;
        isDirty = true;
        // The callback is copied into a local first, so a concurrent setCallback(null) between the
        // check and the call cannot cause a null dereference.
        Callback callback = this.callback;
        if (callback != null) {
            callback.onDirtyFlag(this);
        }
    }

    public boolean isDirty() {
        return isDirty;
    }


    @Override
    public void onRelease() {
        callback = null;
        needSetup = true;
    }

    public GlTexture render(GlTexture source) {
        if (needSetup) {
            glSetup();
            needSetup = false;
        }

        // A changed source texture marks this operation as dirty
        int handleSource = source == null ? 0 : source.getTextureHandle();
        long changeCountSource = source == null ? 0L : source.getChangeCount();
        if (lastSourceTextureChangeCount != changeCountSource
                || lastSourceTextureHandle != handleSource) {
            isSourceDirty = true;
            isDirty = true;
        }

        lastSourceTextureHandle = handleSource;
        lastSourceTextureChangeCount = changeCountSource;

        return doOperation(source);
    }


    protected abstract GlTexture doOperation(GlTexture texture);

    protected abstract void glSetup();

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Subclasses allocate their buffers from these values in glSetup, so the size must be set
     * before the first render.
     */
    public void setSize(int width, int height) {
        stageWidth = width;
        stageHeight = height;
    }

    public abstract void bindStateHandler(StateHandler stateHandler);

    @Override
    public String toString() {
        return "GlOperation{" +
                "id=" + getClass().getName() +
                '}';
    }

    public interface Callback {
        void onDirtyFlag(GlOperation operation);
    }
}
