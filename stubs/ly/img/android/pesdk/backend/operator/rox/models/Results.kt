// Stand-in for the editor SDK's request and result types of the operation chain.
package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.opengl.textures.GlTexture

interface RequestI : Requested

interface SourceResultI {
  val isComplete: Boolean
  val result: GlTexture?
}

interface ResultI : SourceResultI {
  override var result: GlTexture?
  override var isComplete: Boolean
}

class Result : ResultI {
  override var result: GlTexture? = null
  override var isComplete = true
}
