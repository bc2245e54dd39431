/*
 * Corrects the raw camera frame for sensor rotation, mirroring and aspect ratio, and draws it
 * twice per call. The first draw fits the frame centre-inside a stage-sized frame buffer, which is
 * returned. The second stretches it into a small square preview texture that is passed to
 * RoxLoadOperation. Shape and texture coordinates are recomputed only when the camera's preview
 * size, rotation or flip differs from the values cached in the old* fields, so steady frames reuse
 * the last geometry. glSetup fetches the CameraSource singleton and allocates both frame buffers.
 */
package ly.img.android.pesdk.backend.operator.preview;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;

import ly.img.android.PESdkContext;
import ly.img.android.acs.CameraSource;
import ly.img.android.acs.opengl.input.DynamicInputSource;
import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.RectRecycler;
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation;
import ly.img.android.render.programs.GlProgramShapeDraw;

public class GlCameraInputCorrectionOperation extends GlOperation {
    private GlShape cameraShape;
    private GlShape previewShape;
    private GlFrameBufferTexture frameBufferTexture;
    private GlFrameBufferTexture previewTexture;
    private CameraSource camera;
    private GlProgramShapeDraw shapeDrawProgram;

    /**
     * Reset source for textureCoords before each recomputation, so the rotation and flip are
     * applied to fresh values and do not pile up.
     */
    private static final float[] DEFAULT_TEXTURE_COORDINATES = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};
    private float[] shapeCoords = {-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f};
    private float[] textureCoords = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};
    private Matrix correctionMatrix = new Matrix();
    /**
     * The -1 sentinels cannot match a real rotation or aspect ratio, so the first frame with a
     * known preview size always builds the geometry.
     */
    private int oldRotation = -1;
    private float oldAspect = -1;
    private boolean oldFlip = false;

    @Override
    public void bindStateHandler(StateHandler stateHandler) {
    }

    @Override
    public GlTexture doOperation(GlTexture texture) {
        frameBufferTexture.bind();

        // Only a DynamicInputSource switches dynamic input on; nothing here switches it off again.
        if (texture instanceof DynamicInputSource) {
            this.shapeDrawProgram.setUseDynamicInput(true);
        }

        CameraSource.Size pSize = camera.getPreviewSize();
        int saveRotation = camera.getRotation();
        float saveAspect = -1f;
        if (pSize != null) {
            // Width over height; for example, 1920×1080 gives about 1.778. It stays -1 while the
            // size is unknown.
            saveAspect = (float) pSize.width / (float) pSize.height;
        }
        boolean saveFlip = camera.isFlipped();

        // Recalculate the shape and texture coordinates only when the camera geometry changed
        if ((oldAspect != saveAspect || oldRotation != saveRotation || oldFlip != saveFlip)
                && pSize != null) {
            oldFlip = saveFlip;
            oldAspect = saveAspect;
            oldRotation = saveRotation;

            System.arraycopy(DEFAULT_TEXTURE_COORDINATES, 0, textureCoords, 0, DEFAULT_TEXTURE_COORDINATES.length);
            correctionMatrix.reset();
            // Texture space runs from 0 to 1, so (0.5, 0.5) is the image centre. Rotation is
            // applied first, then mirroring about the same centre.
            correctionMatrix.postRotate(
                    saveRotation,
                    0.5f,
                    0.5f
            );
            // y is always negated to flip the image vertically, and x is negated only for a
            // flipped camera. For example, at rotation 0 without flip, (0,0) maps to (0,1).
            correctionMatrix.postScale(
                    saveFlip ? -1 : 1,
                    -1,
                    0.5f,
                    0.5f
            );
            correctionMatrix.mapPoints(textureCoords);


            // Computes the sub-rectangle that fits the camera frame inside the stage while keeping
            // its aspect ratio.
            RelativeRectFast shapeRect = RelativeRectFast.getRelativeRectCenterInside(
                    pSize.height,
                    pSize.width,
                    stageWidth,
                    stageHeight
            );
            // The pooled rect gives the clip-space bounds -1..1. It goes back to the pool once the
            // MultiRect has been derived from it.
            Rect dest = RectRecycler.obtain(-1, -1, 1, 1);
            MultiRect mShape = shapeRect.obtainMultiRect(dest);
            RectRecycler.recycle(dest);

            // Same vertex order as the default quad: left/bottom, left/top, right/bottom,
            // right/top. mShape is recycled only after all eight values have been copied.
            shapeCoords[0] = mShape.getLeft();
            shapeCoords[1] = mShape.getBottom();
            shapeCoords[2] = mShape.getLeft();
            shapeCoords[3] = mShape.getTop();
            shapeCoords[4] = mShape.getRight();
            shapeCoords[5] = mShape.getBottom();
            shapeCoords[6] = mShape.getRight();
            shapeCoords[7] = mShape.getTop();
            mShape.recycle();

            cameraShape.setShapeAndTextureCoords(shapeCoords, textureCoords);
            // The preview fills its whole square target but uses the same corrected texture
            // coordinates.
            previewShape.setShapeAndTextureCoords(GlShape.DEFAULT_SHAPE_COORDINATES, textureCoords);
        }

        cameraShape.bind(shapeDrawProgram);

        shapeDrawProgram.setUniformImage(texture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        cameraShape.unbind();
        frameBufferTexture.unbind();

        // Second pass: the same input texture is redrawn into the small preview buffer.
        previewTexture.bind();

        previewShape.bind(shapeDrawProgram);

        shapeDrawProgram.setUniformImage(texture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        previewShape.unbind();
        previewTexture.unbind();

        RoxLoadOperation.Companion.setPreviewTexture(previewTexture);

        return frameBufferTexture;
    }

    @Override
    protected void glSetup() {
        camera = CameraSource.getInstance();
        cameraShape = new GlShape(GlShape.DEFAULT_COORDINATES, false);
        shapeDrawProgram = new GlProgramShapeDraw();
        previewShape = new GlShape(GlShape.DEFAULT_COORDINATES, false);

        // Sized from the stage at setup time; a later setSize does not resize it until glSetup
        // runs again.
        frameBufferTexture = new GlFrameBufferTexture(stageWidth, stageHeight);
        frameBufferTexture.setParameters(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

        // 72 density-independent pixels, so a density of 2.0 gives a 144×144 pixel preview.
        final float previewSize = 72f;
        float density = PESdkContext.getContext().getDisplayMetrics().density;

        previewTexture = new GlFrameBufferTexture(
                Math.round(previewSize * density),
                Math.round(previewSize * density)
        );
        previewTexture.setParameters(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
    }

}
