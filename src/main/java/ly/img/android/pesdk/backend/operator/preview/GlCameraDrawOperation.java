/*
 * Draws the incoming texture as one quad covering the whole viewport, either into the render
 * target that is already bound or into the offscreen frame buffer passed in by GlScreenOperation.
 * On each call the quad's corner positions are written into the interleaved vertex array that
 * glSetup built, and the array is then drawn with the shape-draw program as a four-vertex triangle
 * strip.
 */
package ly.img.android.pesdk.backend.operator.preview;

import android.graphics.Matrix;
import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.render.programs.GlProgramShapeDraw;

public class GlCameraDrawOperation extends GlScreenOperation {

    /**
     * Four x,y corner pairs in triangle-strip order: top-left, bottom-left, top-right,
     * bottom-right.
     */
    private float[] shape = new float[8];
    /**
     * Each vertex is stored as x, y, u, v, four floats apart, so positions sit at indices 0-1,
     * 4-5, 8-9 and 12-13; the top vertices have v = 0.
     */
    private float[] coordinates = new float[]{
            -1f, 1f, 0f, 0f,
            -1f, -1f, 0f, 1f,
            1f, 1f, 1f, 0f,
            1f, -1f, 1f, 1f,
    };

    private GlShape cameraShape;
    private GlProgramShapeDraw shapeDrawProgram;
    private Matrix matrix;

    @Override
    public void bindStateHandler(StateHandler stateHandler) {

    }

    @Override
    public GlTexture doOperation(GlTexture texture, boolean isOffScreenRender, GlFrameBufferTexture frameBufferTexture) {
        // Binding first sends the draw into the offscreen texture; otherwise it lands on whatever
        // target is currently bound.
        if (isOffScreenRender) {
            frameBufferTexture.bind();
        }

        shapeDrawProgram.setProgramConfig(texture.isDynamic());

        shape[0] = -1;
        shape[1] = 1;
        shape[2] = -1;
        shape[3] = -1;
        shape[4] = 1;
        shape[5] = 1;
        shape[6] = 1;
        shape[7] = -1;


        // Only the x,y slots are overwritten; the u,v slots keep their initial values.
        coordinates[0] = shape[0];
        coordinates[1] = shape[1];

        coordinates[4] = shape[2];
        coordinates[5] = shape[3];

        coordinates[8] = shape[4];
        coordinates[9] = shape[5];

        coordinates[12] = shape[6];
        coordinates[13] = shape[7];

        cameraShape.setVertexData(coordinates);
        cameraShape.bind(shapeDrawProgram);


        shapeDrawProgram.setUniformImage(texture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        cameraShape.unbind();

        // When drawn on screen there is no output texture, so callers receive null.
        if (isOffScreenRender) {
            frameBufferTexture.unbind();
            return frameBufferTexture;
        } else {
            return null;
        }
    }


    @Override
    protected void glSetup() {
        // GlOperation.render calls this before the first doOperation, so both objects exist by the
        // first draw.
        cameraShape = new GlShape(coordinates, false);
        shapeDrawProgram = new GlProgramShapeDraw();
    }

}
