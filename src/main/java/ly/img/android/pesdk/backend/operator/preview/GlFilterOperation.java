/*
 * Applies the filter chosen in FilterSettings to the source texture and renders the result into
 * its own stage-sized frame buffer. Three kinds of filter are recognised: a lookup-table colour
 * filter, a hatch effect and a duotone tint, each drawn with its own shader program over one
 * shared full-screen shape. Each call first compares the filter in the settings with the cached
 * currentFilter and flags the operation dirty when it changes. While the operation is dirty it
 * then redraws with the matching program. When no recognised filter is active, the input texture
 * is returned untouched.
 */
package ly.img.android.pesdk.backend.operator.preview;

import android.graphics.Color;
import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.opengl.textures.LutTexture;
import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset;
import ly.img.android.pesdk.backend.filter.FilterAsset;
import ly.img.android.pesdk.backend.filter.FilterAssetHatch;
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.opengl.programs.GlProgram3DLut;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramDuoTone;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramHatch;
import ly.img.android.pesdk.utils.MathUtils;

public class GlFilterOperation extends GlOperation {


    private GlShape shape;
    private GlProgram3DLut lutProgram;
    private LutTexture lutTexture;
    private GlFrameBufferTexture frameBufferTexture;
    private GlProgramHatch hatchProgram;
    /**
     * Null means no recognised filter is active, and the operation passes its input straight
     * through.
     */
    private FilterAsset currentFilter = null;
    private FilterSettings filterSettings;
    private GlProgramDuoTone duoToneProgram;

    @Override
    public void bindStateHandler(StateHandler stateHandler) {
        // Must run before the first render; doOperation reads filterSettings on every call.
        filterSettings = stateHandler.getSettingsModel(FilterSettings.class);
    }

    @Override
    public GlTexture doOperation(GlTexture texture) {

        FilterAsset nextFilter = filterSettings.getFilter();

        // A null currentFilter counts as a change, so an unrecognised filter is re-examined on
        // every frame.
        if (currentFilter == null || !currentFilter.equals(nextFilter)) {
            if (nextFilter instanceof LutColorFilterAsset) {
                currentFilter = nextFilter;
                // The LUT bitmap is uploaded only when the filter changes, not on every frame.
                lutTexture.setBitmap(((LutColorFilterAsset) nextFilter).getLutBitmap());
                flagAsDirty();
            } else if (nextFilter instanceof FilterAssetHatch || nextFilter instanceof DuotoneFilterAsset) {
                currentFilter = nextFilter;
                flagAsDirty();
            } else {
                // Any other filter type clears the cache without flagging dirty, which leads to
                // the pass-through return below.
                currentFilter = null;
            }
        }

        // Dirty is set either by a filter change above or by GlOperation.render when the source
        // texture changed.
        if (isDirty()) {
            frameBufferTexture.attachSource(texture);

            if (currentFilter instanceof LutColorFilterAsset) {
                LutColorFilterAsset lutColorFilterAsset = (LutColorFilterAsset) currentFilter;
                frameBufferTexture.bind();

                lutProgram.setUseDynamicInput(texture.isDynamic());

                shape.bind(lutProgram);

                // Size and tile counts tell the shader how the lookup table is laid out in the
                // bitmap.
                lutProgram.setUniformTexRes(lutColorFilterAsset.getTextureSize());
                lutProgram.setUniformHTileCount(lutColorFilterAsset.getHorizontalTileCount());
                lutProgram.setUniformVTileCount(lutColorFilterAsset.getVerticalTileCount());
                lutProgram.setUniformIntensity(filterSettings.getIntensity());
                lutProgram.setUniformImage(texture);
                lutProgram.setUniformLutTexture(lutTexture);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                shape.unbind();

                frameBufferTexture.unbind();
            } else if (currentFilter instanceof FilterAssetHatch) {

                frameBufferTexture.bind();

                shape.bind(hatchProgram);

                // Integer division: a 1080×1920 stage gives 1080 / 60 = 18.
                hatchProgram.setDelta(Math.min(stageWidth, stageHeight) / 60);
                hatchProgram.setWidth(stageWidth);
                hatchProgram.setHeight(stageHeight);
                hatchProgram.setUniformImage(texture);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                shape.unbind();

                frameBufferTexture.unbind();

            } else if (currentFilter instanceof DuotoneFilterAsset) {

                DuotoneFilterAsset toneFilter = (DuotoneFilterAsset) currentFilter;
                int light = toneFilter.getLightColor();
                int dark = toneFilter.getDarkColor();

                frameBufferTexture.bind();

                duoToneProgram.setUseDynamicInput(texture.isDynamic());
                shape.bind(duoToneProgram);

                // Maps the 0..1 setting onto the -1..1 range the shader expects; for example, 0.75
                // becomes 0.5.
                float intensity = MathUtils.mapRange(
                        filterSettings.getIntensity(),
                        0f, 1f,
                        -1f, 1f
                );

                duoToneProgram.setUniformIntensity(intensity);
                // Each ARGB colour channel is divided by 255 into the 0..1 range; for example, red
                // 255 becomes 1.0.
                duoToneProgram.setUniformLight(
                        (float) Color.red(light) / 255f,
                        (float) Color.green(light) / 255f,
                        (float) Color.blue(light) / 255f,
                        (float) Color.alpha(light) / 255f
                );
                duoToneProgram.setUniformDark(
                        (float) Color.red(dark) / 255f,
                        (float) Color.green(dark) / 255f,
                        (float) Color.blue(dark) / 255f,
                        (float) Color.alpha(dark) / 255f
                );
                duoToneProgram.setUniformImage(texture);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                shape.unbind();

                frameBufferTexture.unbind();
            }
        }

        // Only a recognised filter produces output in the frame buffer; otherwise the input
        // texture is returned unchanged.
        return currentFilter != null ? frameBufferTexture : texture;
    }

    @Override
    public void flagAsDirty() {
        super.flagAsDirty();
    }

    @Override
    protected void glSetup() {
        // One shared shape serves all three programs, and each branch binds it to its own program.
        shape = new GlShape(GlShape.DEFAULT_COORDINATES, true);
        lutProgram = new GlProgram3DLut();
        hatchProgram = new GlProgramHatch();
        duoToneProgram = new GlProgramDuoTone();

        lutTexture = new LutTexture();
        // Nearest sampling keeps every table lookup on a single LUT texel instead of blending
        // neighbouring entries.
        lutTexture.setParameters(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE);
        currentFilter = null;

        frameBufferTexture = new GlFrameBufferTexture(stageWidth, stageHeight);
        frameBufferTexture.setParametersWithMin(GLES20.GL_NEAREST, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
    }

}
