/*
 * Base class for operations that render with OpenGL. Subclasses implement doOperation(requested)
 * and return a texture. This class stores that texture in the result and marks the result
 * incomplete if any source answer fetched during the same call was incomplete, or if the subclass
 * calls flagAsIncomplete.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.operator.rox.models.RequestI
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.models.ResultI
import ly.img.android.pesdk.backend.operator.rox.models.SourceResultI

/**
 * A Rox operation that need an opengl context to operate.
 */
abstract class RoxGlOperation : RoxOperation() {

    var isIncomplete = false
        private set

    override fun doOperation(requested: Requested, result: ResultI) {
        // The flag is reset before each render so that incompleteness from an earlier request does
        // not carry over.
        isIncomplete = false
        // A null texture leaves the result untouched, including its isComplete flag.
        doOperation(requested)?.let {
            result.result = it
            result.isComplete = !isIncomplete
        }
    }

    protected abstract fun doOperation(requested: Requested): GlTexture?

    fun flagAsIncomplete() {
        isIncomplete = true
    }

    override fun requestSourceAnswer(requestI: RequestI): SourceResultI {
        val roxSourceAnswer = super.requestSourceAnswer(requestI)
        // An incomplete source answer taints the whole render, because the flag is read only after
        // the subclass returns.
        if (!roxSourceAnswer.isComplete) {
            isIncomplete = true
        }

        return roxSourceAnswer
    }

    override fun setup() {
        glSetup()
    }

    /**
     * There is the gl context and you can setup your operation here.
     */
    protected open fun glSetup(): Boolean = true

    override fun toString(): String {
        return "RoxGlOperation{id=" + javaClass.name + "}"
    }
}
