// Stand-in for the editor SDK's GL programs of this package (see GlProgram: no shader is emulated).
package ly.img.android.opengl.programs

class GlProgramShapeDraw : GlProgram()

class GlProgramCropMask : GlProgram()

class GlProgramPreparePNGData : GlProgram()

class GlProgramShiftOrderAndConvertToYUV : GlProgram()
