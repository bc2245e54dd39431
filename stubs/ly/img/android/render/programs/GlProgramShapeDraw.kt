// Stand-in for the editor SDK's older shape-draw GL program (see opengl.programs.GlProgram: no shader is emulated).
package ly.img.android.render.programs

import ly.img.android.opengl.programs.GlProgram

class GlProgramShapeDraw : GlProgram()
