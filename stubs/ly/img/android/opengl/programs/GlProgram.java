// Stand-in for the editor SDK's GL shader programs: no shader is emulated; uniforms are accepted and
// a draw copies the sampled image into the recording frame buffer unchanged.
package ly.img.android.opengl.programs;

import android.graphics.ColorMatrix;

import ly.img.android.opengl.canvas.GlObject;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.opengl.textures.GlVirtualMipMapTexture;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;

/**
 * setUniformImage makes the texture the thread's sampled image, and blitToViewPort scales that
 * image over the whole texture recording on that thread; with nothing recording, or no image set,
 * it draws nothing, and every other setter ignores its arguments.
 */
public class GlProgram extends GlObject {
    public void use() {
    }

    public void setUniformImage(GlTexture texture) {
        GlFrameBufferTexture.useImage(texture);
    }

    public void blitToViewPort() {
        GlFrameBufferTexture.drawImage();
    }

    private boolean useDynamicInput;

    public boolean getUseDynamicInput() {
        return useDynamicInput;
    }

    public void setUseDynamicInput(boolean dynamic) {
        useDynamicInput = dynamic;
    }

    public void setProgramConfig(boolean externalTexture) {
    }

    public void setProgramConfig(int textureId) {
    }

    public void setProgramConfig(boolean externalTexture, GlVirtualMipMapTexture.VirtualTextureType type, int levels) {
    }

    public void setAndroidColorMatrix(ColorMatrix matrix) {
    }

    public void setUniformIntensity(float intensity) {
    }

    public void setUniformTexSize(int width, int height) {
    }

    public void setUniformTexSize(float width, float height) {
    }

    public void setChunkWorldCords(MultiRect chunk, MultiRect world, int width, int height) {
    }

    public void setUniformStartPosition(float x, float y) {
    }

    public void setUniformEndPosition(float x, float y) {
    }

    public void setUniformSize(float size) {
    }

    public void setUniformGradientSize(float size) {
    }

    public void setUniformBlurRadius(float radius) {
    }

    public void setUniformDelta(float x, float y) {
    }

    public void setOffset(float left, float top, float right, float bottom) {
    }

    public void setUniformColor(int color) {
    }

    public void setUniformPixelDimension(float x, float y) {
    }
}
