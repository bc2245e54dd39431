// Stand-in for the editor SDK's virtual mip-map texture: its levels are frame buffers holding Bitmaps.
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;

import ly.img.android.opengl.canvas.GlRect;
import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;

/**
 * Eight frame-buffer levels are created up front, and sampling this texture gives only level 0's
 * Bitmap, whatever the level count or scales say. The level count is held to 1..8 to match that
 * array: setMipMapLevelCount(12) stores 8, and 0 stores 1. The other sizes, scales and padding are
 * plain stored values that nothing here computes.
 */
public class GlVirtualMipMapTexture extends GlTexture {
    public enum VirtualTextureType { TEXTURE_CHOICE }

    private float pixelScaleX = 1f, pixelScaleY = 1f;
    private int texturePadding, overMipMappingFactor, mipMapLevelCount = 1, textureWidth = 1, textureHeight = 1;
    private final int[] mipMapDimensions = new int[32];
    private final GlFrameBufferTexture[] mipMapTextures = new GlFrameBufferTexture[8];
    private final GlRect drawRect = new GlRect();
    private final GlProgramShapeDraw drawProgram = new GlProgramShapeDraw();

    public GlVirtualMipMapTexture() {
        for (int i = 0; i < mipMapTextures.length; i++) mipMapTextures[i] = new GlFrameBufferTexture();
    }

    public float getPixelScaleX() { return pixelScaleX; }
    public void setPixelScaleX(float value) { pixelScaleX = value; }
    public float getPixelScaleY() { return pixelScaleY; }
    public void setPixelScaleY(float value) { pixelScaleY = value; }
    public int getTexturePadding() { return texturePadding; }
    public void setTexturePadding(int value) { texturePadding = value; }
    public int getOverMipMappingFactor() { return overMipMappingFactor; }
    public void setOverMipMappingFactor(int value) { overMipMappingFactor = value; }
    public int getMipMapLevelCount() { return mipMapLevelCount; }
    public void setMipMapLevelCount(int value) { mipMapLevelCount = Math.max(1, Math.min(8, value)); }
    public int getTextureWidth() { return textureWidth; }
    public void setTextureWidth(int value) { textureWidth = value; }
    public int getTextureHeight() { return textureHeight; }
    public void setTextureHeight(int value) { textureHeight = value; }
    public int[] getMipMapDimensions() { return mipMapDimensions; }
    public GlTexture[] getMipMapTextures() { return mipMapTextures; }
    public GlRect getDrawRect() { return drawRect; }
    public GlProgramShapeDraw getDrawProgram() { return drawProgram; }

    /** Sampled as its full-size level. */
    @Override
    public Bitmap getPixels() {
        return mipMapTextures[0].getPixels();
    }

    /** One level's size, margins (source pixels), sampling and relative padding. */
    public static class StepInfo {
        private int width, height, marginLeft, marginTop, marginRight, marginBottom, sourceSample = 1;
        private float relativePaddingLeft, relativePaddingTop, relativePaddingRight, relativePaddingBottom;
        private final MultiRect region = MultiRect.permanent();

        public static StepInfo obtain() { return new StepInfo(); }
        public void recycle() { }
        public MultiRect getRegion() { return region; }
        public int getWidth() { return width; }
        public void setWidth(int value) { width = value; }
        public int getHeight() { return height; }
        public void setHeight(int value) { height = value; }
        public int getMarginLeft() { return marginLeft; }
        public void setMarginLeft(int value) { marginLeft = value; }
        public int getMarginTop() { return marginTop; }
        public void setMarginTop(int value) { marginTop = value; }
        public int getMarginRight() { return marginRight; }
        public void setMarginRight(int value) { marginRight = value; }
        public int getMarginBottom() { return marginBottom; }
        public void setMarginBottom(int value) { marginBottom = value; }
        public float getSourceSample() { return sourceSample; }
        public void setSourceSample(int value) { sourceSample = value; }
        public float getRelativePaddingLeft() { return relativePaddingLeft; }
        public void setRelativePaddingLeft(float value) { relativePaddingLeft = value; }
        public float getRelativePaddingTop() { return relativePaddingTop; }
        public void setRelativePaddingTop(float value) { relativePaddingTop = value; }
        public float getRelativePaddingRight() { return relativePaddingRight; }
        public void setRelativePaddingRight(float value) { relativePaddingRight = value; }
        public float getRelativePaddingBottom() { return relativePaddingBottom; }
        public void setRelativePaddingBottom(float value) { relativePaddingBottom = value; }
    }
}
