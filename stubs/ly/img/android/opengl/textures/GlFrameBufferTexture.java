// Stand-in for the editor SDK's frame buffer texture: a Bitmap of a set size; while it records,
// whatever a program draws lands in it unchanged.
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;

import ly.img.android.opengl.RawBitmap;

public class GlFrameBufferTexture extends GlTexture {
    private static final ThreadLocal<GlFrameBufferTexture> RECORDING = new ThreadLocal<>();
    private static final ThreadLocal<GlTexture> IMAGE = new ThreadLocal<>();

    private int width;
    private int height;
    private GlFrameBufferTexture previous;

    public GlFrameBufferTexture() {
        this(1, 1);
    }

    public GlFrameBufferTexture(int width, int height) {
        setSize(width, height);
    }

    /** The image a program samples. */
    public static void useImage(GlTexture texture) {
        IMAGE.set(texture);
    }

    /** A program's draw: the recording texture takes the sampled image's pixels. */
    public static void drawImage() {
        GlFrameBufferTexture target = RECORDING.get();
        GlTexture image = IMAGE.get();
        if (target != null && image != null && image != target && image.getPixels() != null) {
            target.setPixels(scaled(image.getPixels(), target.width, target.height));
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public int textureWidth() {
        return width;
    }

    public int textureHeight() {
        return height;
    }

    public boolean setSize(int width, int height) {
        boolean changed = width != this.width || height != this.height;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        if (changed && pixels != null) setPixels(scaled(pixels, this.width, this.height));
        return changed;
    }

    public boolean changeSize(int width, int height) {
        return setSize(width, height);
    }

    public boolean changeSize(GlTexture texture) {
        return setSize(texture.getWidth(), texture.getHeight());
    }

    public void startRecord() {
        startRecord(false);
    }

    public void startRecord(boolean clear) {
        previous = RECORDING.get();
        RECORDING.set(this);
        if (clear || pixels == null) setPixels(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    public void stopRecord() {
        RECORDING.set(previous);
        previous = null;
    }

    public void startRecording(boolean clear) {
        startRecord(clear);
    }

    public void stopRecording() {
        stopRecord();
    }

    public void begin(boolean clear) {
        startRecord(clear);
    }

    public void end() {
        stopRecord();
    }

    public void bind() {
        startRecord(false);
    }

    public void bind(boolean clear) {
        startRecord(clear);
    }

    public void unbind() {
        stopRecord();
    }

    public void resetViewPortAndUnuseFramebuffer() {
        stopRecord();
    }

    public int frameBufferHandle() {
        return getTextureHandle();
    }

    public void setSourceTexture(GlTexture texture) {
        if (texture != this && texture.getPixels() != null) setPixels(scaled(texture.getPixels(), width, height));
    }

    public void attachSource(GlTexture texture) {
        setSourceTexture(texture);
    }

    public void copyFrom(GlTexture texture) {
        changeSize(texture);
        setSourceTexture(texture);
    }

    public void renderTexture(GlTexture texture, int width, int height) {
        setSize(width, height);
        setSourceTexture(texture);
    }

    public Bitmap readBitmap() {
        return readBitmap(null);
    }

    public Bitmap readBitmap(Bitmap reuse) {
        Bitmap result = pixels != null ? pixels.copy(Bitmap.Config.ARGB_8888, true) : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return result;
    }

    public Bitmap readRegionBitmap(int x, int y, int width, int height) {
        return Bitmap.createBitmap(readBitmap(), x, y, width, height);
    }

    public Pixels readPixels() {
        int[] data = new int[width * height];
        readBitmap().getPixels(data, 0, width, 0, 0, width, height);
        return new Pixels(data);
    }

    public void readPixels(RawBitmap target, int x, int y, int width, int height) {
        readRegionBitmap(x, y, width, height).getPixels(target.getData(), 0, width, 0, 0, width, height);
    }

    public PixelBuffer pixelBuffer() {
        return new PixelBuffer();
    }

    /** Read-back pixels, ARGB. */
    public static class Pixels {
        private final int[] data;

        Pixels(int[] data) {
            this.data = data;
        }

        public int[] asIntArray() {
            return data;
        }
    }

    /** The buffer a chunked read goes through; here the pixels are read straight from the Bitmap. */
    public static class PixelBuffer {
        public void bind(int width, int height) {
        }

        public void unbind() {
        }
    }
}
