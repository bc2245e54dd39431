// Stand-in for the editor SDK's frame opacity GL program (see GlProgram: no shader is emulated).
package ly.img.android.pesdk.backend.programs

import ly.img.android.opengl.programs.GlProgram

class GlProgramFrameOpacity : GlProgram()
