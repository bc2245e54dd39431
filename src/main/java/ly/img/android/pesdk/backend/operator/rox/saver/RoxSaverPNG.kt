/*
 * Exports the current crop as a single PNG. startExport works out the output size and opens a
 * stream to the save state's output URI. processChunk requests the whole crop as one source tile
 * and returns INIT_PHASE until that tile is available, so the base loop keeps retrying. Once the
 * tile arrives, it draws it through the PNG preparation program into a nearest-filtered frame
 * buffer of export size, reads the pixels back into an ARGB bitmap, compresses that into the
 * stream and reports DONE.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.opengl.GLES20
import java.io.OutputStream
import kotlin.math.roundToInt
import ly.img.android.opengl.programs.GlProgramPreparePNGData
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.encoder.Encoder
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMax

class RoxSaverPNG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {
    private var outputStream: OutputStream? = null
    private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val transformSettings: TransformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }
    private val saveState: EditorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
    /**
     * Being SetupInit blocks, the frame buffer and program hold their values only after the base
     * class initialises them on the first doAChunkOfWork call, before startExport.
     */
    private val prepareTexture: GlFrameBufferTexture by SetupInit { GlFrameBufferTexture().apply { setFilterMode(GLES20.GL_NEAREST) } }
    private val preparePngProgram: GlProgramPreparePNGData by SetupInit { GlProgramPreparePNGData() }

    /**
     * Both stay zero until startExport sets them, and processChunk sizes the frame buffer from
     * them.
     */
    private var exportWidth: Int = 0
    private var exportHeight: Int = 0

    override fun finishingExport() {
        // The stream itself was already closed by use after compression, so only the reference is
        // dropped here.
        outputStream = null
    }

    override fun processChunk(step: Int) : ProcessResult {
        val cropRegion = MultiRect.obtain()
        val rect = transformSettings.getCropRect(cropRegion)
        // A null tile means the source is not rendered yet.
        val tile = requestTile(rect)

        rect.recycle()

        if (tile != null) {
            // The base class returns this tile as the preview from doAChunkOfWork.
            updatePreviewTexture(tile)

            prepareTexture.setSize(exportWidth, exportHeight)
            try {
                prepareTexture.startRecording(true)
                preparePngProgram.use()
                preparePngProgram.setUniformImage(tile)
                preparePngProgram.blitToViewPort()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Stopping in finally ends recording even when drawing throws, so the pixels below
                // are read from a finished frame buffer.
                prepareTexture.stopRecording()
            }

            // use closes the stream after this one write.
            outputStream.use {
                Bitmap
                        .createBitmap(
                                prepareTexture.readPixels().asIntArray(),
                                exportWidth,
                                exportHeight,
                                Bitmap.Config.ARGB_8888)
                        .apply {
                            // PNG is lossless, so the quality value of 100 has no effect.
                            compress(Bitmap.CompressFormat.PNG, 100, it!!)
                            recycle()
                        }
            }

            return ProcessResult.DONE
        } else {
            return ProcessResult.INIT_PHASE
        }

    }

    override fun startExport() {
        val cropRegion = showState.getCropRegion(MultiRect.obtain())
        // Each dimension limit is the crop size held to the maximum GL texture size.
        val rect = MultiRect.generateCenteredRect(
                cropRegion.width,
                cropRegion.height,
                cropRegion.width.toDouble().butMax(GlTexture.maxTextureSize().toDouble()),
                cropRegion.height.toDouble().butMax(GlTexture.maxTextureSize().toDouble()))

        // A fixed-size aspect config replaces the computed size with its exact crop dimensions.
        if (transformSettings.getAspectConfig().isHasFixedSize) {
            exportWidth = transformSettings.getAspectConfig().cropWidth
            exportHeight = transformSettings.getAspectConfig().cropHeight
        } else {
            exportWidth = rect.width.roundToInt()
            exportHeight = rect.height.roundToInt()
        }

        rect.recycle()
        cropRegion.recycle()

        val outputUri = saveState.getOutputUri()
        if (outputUri != null) {
            outputStream = Encoder.createOutputStream(outputUri)
        }
    }

    override fun interruptChunkBench() {}
    override fun startChunkBench() {}

}
