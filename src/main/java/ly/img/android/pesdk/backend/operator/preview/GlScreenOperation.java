/*
 * Lets a render step draw either onto the currently bound target or into its own offscreen frame
 * buffer, chosen on each call by render(texture, renderToScreen). The offscreen buffer is created
 * lazily and rebuilt whenever the stage size differs from the size it was built with.
 */
package ly.img.android.pesdk.backend.operator.preview;

import android.opengl.GLES20;

import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;

public abstract class GlScreenOperation extends GlOperation {

    private boolean renderToScreen;
    private GlFrameBufferTexture offscreenTexture;
    private int offscreenWidth;
    private int offscreenHeight;

    @Override
    protected final GlTexture doOperation(GlTexture texture) {
        if (renderToScreen) {
            // No frame buffer is passed in this case; the subclass chooses what to return, and
            // GlCameraDrawOperation returns null.
            return this.doOperation(texture, false, null);
        } else {
            // For example, a setSize from 1080×1920 to 720×1280 makes the next render allocate a
            // new 720×1280 buffer.
            if (offscreenTexture == null || offscreenWidth != stageWidth || offscreenHeight != stageHeight) {
                offscreenTexture = new GlFrameBufferTexture(stageWidth, stageHeight);
                offscreenTexture.setParametersWithMin(GLES20.GL_NEAREST, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
                offscreenWidth = stageWidth;
                offscreenHeight = stageHeight;
            }
            return this.doOperation(texture, true, offscreenTexture);
        }
    }

    public GlTexture render(GlTexture texture, boolean renderToScreen) {
        // Stored before calling super.render so that the doOperation it reaches reads this call's
        // choice.
        this.renderToScreen = renderToScreen;
        return super.render(texture);
    }

    protected abstract GlTexture doOperation(GlTexture texture, boolean isOffScreenRender, GlFrameBufferTexture glFrameBufferTexture);

}
