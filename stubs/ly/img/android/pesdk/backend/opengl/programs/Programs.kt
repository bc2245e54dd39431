// Stand-in for the editor SDK's filter and adjustment GL programs (see GlProgram: no shader is emulated).
package ly.img.android.pesdk.backend.opengl.programs

import ly.img.android.opengl.programs.GlProgram
import ly.img.android.opengl.textures.GlTexture

/**
 * Every setter in these stub programs has an empty body and ignores its argument, while the SDK's
 * programs pass such values to their GL shaders as uniforms.
 */
class GlProgramSharpness : GlProgram() {
  fun setUniformSharpness(sharpness: Float) {}
}

class GlProgramClarity : GlProgram() {
  fun setUniformClarity(clarity: Float) {}
}

class GlProgramAdjust : GlProgram() {
  fun setUniformBlacks(value: Float) {}
  fun setUniformWhites(value: Float) {}
  fun setUniformTemperature(value: Float) {}
  fun setUniformGamma(value: Float) {}
  fun setUniformShadows(value: Float) {}
  fun setUniformHighlights(value: Float) {}
}

class GlProgram3DLut : GlProgram() {
  fun setUniformLutTexture(texture: GlTexture) {}
  fun setUniformHTileCount(count: Int) {}
  fun setUniformVTileCount(count: Int) {}
  fun setUniformTexRes(size: Int) {}
}

class GlProgramDuoTone : GlProgram() {
  fun setUniformLight(color: Int) {}
  fun setUniformDark(color: Int) {}
}

class GlProgramHatch : GlProgram() {
  fun setDelta(delta: Float) {}
  fun setWidth(width: Int) {}
  fun setHeight(height: Int) {}
}

class GlProgramGaussianBlur : GlProgram()

class GlProgramLinearBlur : GlProgram()

class GlProgramMirroredBlur : GlProgram()

class GlProgramRadialBlur : GlProgram()

class GlProgramStickerDraw : GlProgram() {
  fun setUniformOutsideLineColor(color: FloatArray) {}
  fun setUniformOutsideLineAspect(aspect: Float) {}
  fun setUniformOutsideRangeRect(x: Float, y: Float, width: Float, height: Float) {}
}
