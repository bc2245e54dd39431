// Stand-in for the editor SDK's GL texture: no GL here, it carries its pixels as a Bitmap.
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;

import ly.img.android.opengl.canvas.GlObject;

public abstract class GlTexture extends GlObject {
    /**
     * The limit is fixed here; on a device with GL, the largest texture size is read from
     * GL_MAX_TEXTURE_SIZE and varies with the hardware.
     */
    private static final int MAX_TEXTURE_SIZE = 4096;
    public static final int maxTextureSize = MAX_TEXTURE_SIZE;
    private static int nextHandle;

    protected Bitmap pixels;
    private final int handle;
    private long changeCount;

    protected GlTexture() {
        synchronized (GlTexture.class) {
            handle = ++nextHandle;
        }
    }

    public static int maxTextureSize() {
        return MAX_TEXTURE_SIZE;
    }

    public static int getMaxTextureSize() {
        return MAX_TEXTURE_SIZE;
    }

    /** The pixels, or null while nothing was drawn. */
    public Bitmap getPixels() {
        return pixels;
    }

    protected void setPixels(Bitmap bitmap) {
        pixels = bitmap;
        changeCount++;
    }

    public int getWidth() {
        return pixels == null ? 0 : pixels.getWidth();
    }

    public int getHeight() {
        return pixels == null ? 0 : pixels.getHeight();
    }

    public int getTextureHandle() {
        return handle;
    }

    public int getTextureId() {
        return handle;
    }

    public long getChangeCount() {
        return changeCount;
    }

    public boolean isExternalTexture() {
        return false;
    }

    public boolean isDynamic() {
        return false;
    }

    public boolean getOnTexturesIsDynamic() {
        return isDynamic();
    }

    public void setFilter(int filter) {
    }

    public void setFilterMode(int filter) {
    }

    public void setTextureParams(int filter) {
    }

    public void setTextureParams(int filter, int wrap) {
    }

    public void setFilterAndWrap(int filter, int wrap) {
    }

    public void setParameters(int filter, int wrap) {
    }

    public void setParametersWithMin(int minFilter, int magFilter, int wrap) {
    }

    /** The source's pixels fitted to width x height. */
    static Bitmap scaled(Bitmap source, int width, int height) {
        if (source == null || width <= 0 || height <= 0) return source;
        if (source.getWidth() == width && source.getHeight() == height) return source.copy(Bitmap.Config.ARGB_8888, true);
        return Bitmap.createScaledBitmap(source, width, height, true);
    }
}
