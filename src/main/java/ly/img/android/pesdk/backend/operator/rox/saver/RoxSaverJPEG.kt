/*
 * Exports the edited image as a JPEG, either by compressing one bitmap when an export edge is
 * under 64 pixels or by streaming a grid of tiles through NativeJpegEncoder. startExport must run
 * first: it fixes the crop rect, export size, sampling and chunk grid, and either writes the JPEG
 * header with EXIF to the output or opens a temp file. processChunk is then called per chunk
 * index; it renders each tile through colorShiftGlProgram into prepareTexture, draws it into a
 * preview, and reads the pixels back into outputStream. finishingExport closes the output, either
 * writing the end marker or merging the temp JPEG with the source EXIF.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.opengl.GLES20
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt
import ly.img.android.opengl.GlUtils
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.programs.GlProgramShiftOrderAndConvertToYUV
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.encoder.Encoder
import ly.img.android.pesdk.backend.exif.Exify
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.utils.MemoryUtility

/**
 * The main PhotoEditor JPEG save routine to move the edited work into a JPEG file.
 */
@Suppress("MemberVisibilityCanBePrivate", "UNUSED_PARAMETER", "PrivatePropertyName")
class RoxSaverJPEG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

  /**
   * Editor state read during startExport and processChunk, such as crop geometry, quality, output
   * URI, stage size and the source.
   */
  private val transformSettings: TransformSettings by stateHandlerResolve()
  private val saveSettings: PhotoEditorSaveSettings by stateHandlerResolve()
  private val saveState: EditorSaveState by stateHandlerResolve()
  private val progressState: ProgressState by stateHandlerResolve()
  private val showState: EditorShowState by stateHandlerResolve()
  private val loadSettings: LoadSettings by stateHandlerResolve()
  /**
   * Holds one chunk ready for readback; nearest filtering keeps its pixel values unchanged by
   * sampling.
   */
  private val prepareTexture: GlFrameBufferTexture by SetupInit {
    GlFrameBufferTexture().apply { setFilter(GLES20.GL_NEAREST) }
  }
  private val previewChunkRect: GlRect by SetupInit { GlRect() }
  private val previewTexture: GlFrameBufferTexture by SetupInit {
    GlFrameBufferTexture().apply {
      setFilter(GLES20.GL_LINEAR)
    }
  }
  private val colorShiftGlProgram: GlProgramShiftOrderAndConvertToYUV by SetupInit {
    GlProgramShiftOrderAndConvertToYUV()
  }
  private val shapeDraw: GlProgramShapeDraw by SetupInit {
    GlProgramShapeDraw()
  }

  /**
   * Total chunks, chunksLineCount times chunksPerLine, which also drives the progress value and
   * the DONE check.
   */
  private var stepCount: Int = 0
  private var exportWidth = 0
  private var exportHeight = 0
  private var exportQuality = 0
  private var chunksPerLine = 0
  private var chunksLineCount = 0
  private var chunkWidth = 0
  private var chunkHeight = 0
  private var exportInOneChunk = false

  /**
   * Only set in the single-chunk path, where Bitmap.compress writes here before EXIF is merged in
   * finishingExport.
   */
  private var nativeEncodeTempFile: File? = null
  private lateinit var outputStream: OutputStream
  private lateinit var cropRect: MultiRect
  /**
   * Source pixels per export pixel; 2 means a 3000 px wide crop exported at 1500 px.
   */
  private var sampling = 1f
  /**
   * Scratch buffer shared by every native header, chunk and end-marker write.
   */
  private val buffer = ByteArray(8192)

  private val nativeJpeg = NativeJpegEncoder()

  private fun writeHeader(
      outputStream: OutputStream,
      buffer: ByteArray,
      width: Int,
      height: Int,
      chunkWidth: Int,
      chunkHeight: Int,
      quality: Int
  ) = nativeJpeg.writeHeader(outputStream, buffer, width, height, chunkWidth, chunkHeight, quality)

  /**
   * Writes the EOF marker
   */
  private fun writeEOF(outputStream: OutputStream, buffer: ByteArray) = nativeJpeg.writeEOF(outputStream, buffer)

  /**
   * Reads a chunk of frame buffer pixels in swapped order and writes it to [outputStream].
   */
  private fun readChunkInSwappedOrder(outputStream: OutputStream, buffer: ByteArray) = nativeJpeg.readChunkInSwappedOrder(outputStream, buffer)

  override fun startChunkBench() {
  }

  override fun interruptChunkBench() {
  }

  /**
   * With 3 chunks per line, index 5 gives 5 % 3 = 2, the last column.
   */
  private fun isLastBufferInLine(index: Int): Boolean {
    return index % chunksPerLine == chunksPerLine - 1
  }

  /**
   * Chunks run row by row; with 3 per line, index 4 is column 1, row 1, and with chunkWidth 1000
   * and sampling 2 its left edge is cropRect.left + 2000 in source coordinates.
   */
  private fun obtainChunkSource(index: Int): MultiRect {
    val xIndex = index % chunksPerLine
    val yIndex = index / chunksPerLine

    val w = chunkWidth * sampling
    val h = chunkHeight * sampling

    val left = cropRect.left + xIndex * w
    val top = cropRect.top + yIndex * h

    return MultiRect.obtain(left, top, left + w, top + h)
  }

  override fun processChunk(chunkIndex: Int): ProcessResult {
    val section = obtainChunkSource(chunkIndex)

    val tile = requestTile(section, sampling)

    // The preview shape takes a vertically flipped copy of the source rect before it goes back to
    // the pool.
    previewChunkRect.setShape(section.apply { flipVertical() }, null, cropRect)
    section.recycle()

    // A missing tile returns INIT_PHASE with no rendering, readback or progress for this index.
    if (tile == null) return ProcessResult.INIT_PHASE

    // Single-chunk path: the whole export is one tile, compressed by Android and finished in one
    // call.
    if (exportInOneChunk) {
      prepareTexture.renderTexture(tile, exportWidth, exportHeight)
      prepareTexture.readBitmap()
          .compress(Bitmap.CompressFormat.JPEG, exportQuality, outputStream)
      return ProcessResult.DONE
    }

    prepareTexture.changeSize(chunkHeight, chunkWidth)
    try {
      // stopRecord sits in finally so the frame buffer is released even if drawing throws; errors
      // are only printed.
      prepareTexture.startRecord(true)
      colorShiftGlProgram.use()
      colorShiftGlProgram.setUniformImage(tile)
      colorShiftGlProgram.blitToViewPort()
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      prepareTexture.stopRecord()
    }

    // Draws the same tile at stage size so updatePreviewTexture can show export progress.
    previewTexture.changeSize(showState.stageWidth, showState.stageHeight)
    try {
      previewTexture.startRecord(false)
      previewChunkRect.enable(shapeDraw)
      shapeDraw.setUniformImage(tile)
      previewChunkRect.draw()
      previewChunkRect.disable()
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      previewTexture.stopRecord()
    }

    progressState
        .setExportProgress(0, stepCount, chunkIndex + 1)

    updatePreviewTexture(previewTexture)

    // Read the prepared chunk back from the frame buffer and stream it to the encoder
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prepareTexture.frameBufferHandle())
    prepareTexture.pixelBuffer().bind(prepareTexture.textureWidth(), prepareTexture.textureHeight())
    // Waits until GPU rendering completes, so the native read sees the finished chunk.
    GLES20.glFinish()
    readChunkInSwappedOrder(outputStream, buffer)
    GlUtils.checkError()
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    prepareTexture.pixelBuffer().unbind()

    // With stepCount 9, index 8 is the last and reports DONE.
    return if (chunkIndex >= stepCount - 1) ProcessResult.DONE
    else ProcessResult.PROCESSING
  }

  override fun finishingExport() {
    if (exportInOneChunk) {
      // Closing first ensures the compressed bytes are complete before the temp file is read back.
      outputStream.close()

      val exifTags = saveSettings.exifMode
      exifTags
          .setExifTagValue(Exify.TAG.ORIENTATION, 1.toShort())

      // Writes the final file from the source EXIF, with orientation set to 1, and the temp JPEG
      // data.
      Encoder.createOutputStream(saveState.getOutputUri()!!).use { outStream ->
        FileInputStream(nativeEncodeTempFile).use { jpegSrc ->
          Decoder.getInputStream(loadSettings.source).use { orgIn ->
            exifTags.writeExif(orgIn, jpegSrc, outStream, true)
          }
        }
      }

      nativeEncodeTempFile?.delete()

    } else {
      // Tiled path: header and chunks already sit in outputStream, so only the end marker is left.
      writeEOF(outputStream, buffer)
      outputStream.flush()
      outputStream.close()
    }
  }

  override fun startExport() {
    // Reading the lazy property readies the chunked JPEG encoder (a stand-in here, see NativeJpegEncoder) once.
    @Suppress("UNUSED_EXPRESSION")
    lazyLoadNativeLib
    cropRect = transformSettings.obtainFitRect(transformSettings.obtainImageTransformation())

    // A fifth of free memory caps one line of chunks; at 4 bytes per pixel, a 4000x3000 image
    // needs 48,000,000 bytes divided by this value, rounded up, as line count.
    val maxFreeMemory = MemoryUtility.getMaxFreeMemory() / 5
    val maxTextureSize = GlTexture.maxTextureSize()

    // With a maximum texture size of 4096, maxSize is 8,388,608, its square root floors to 2896,
    // giving a safe edge of 1448.
    val maxSize = maxTextureSize * maxTextureSize / 2.0

    val imageSafeGPUSize: Double = floor(sqrt(maxSize)) / 2.0

    exportQuality = saveSettings.jpegQuality

    if (transformSettings.getAspectConfig().isHasFixedSize) {
      exportWidth = transformSettings.getAspectConfig().cropWidth
      exportHeight = transformSettings.getAspectConfig().cropHeight
      // Fixed output size keeps the crop's aspect; sampling maps export pixels back to crop
      // pixels.
      sampling = cropRect.width.roundToInt() / exportWidth.toFloat()
    } else {
      exportWidth = cropRect.width.roundToInt()
      exportHeight = cropRect.height.roundToInt()
      sampling = 1f
    }

    // Below 64 pixels on either edge the chunk grid is skipped entirely.
    exportInOneChunk = (exportWidth < 64 || exportHeight < 64)

    if (exportInOneChunk) {
      chunksPerLine = 1
      chunksLineCount = 1
      chunkWidth = exportWidth
      chunkHeight = exportHeight
    } else {
      // A 4000 px width with a safe edge of 1448 gives ceil(2.76) = 3, then passed through butMin
      // with 3.
      chunksPerLine = butMin(ceil(exportWidth / imageSafeGPUSize).toInt(), 3)
      chunksLineCount = butMin(ceil(exportWidth * exportHeight * 4.0 / maxFreeMemory).toInt(), 3)

      chunkHeight = ceil(exportHeight / chunksLineCount.toFloat()).toInt()
      if (exportWidth % 8 == 0) {
        chunkWidth = ceil(exportWidth / chunksPerLine.toFloat()).toInt()
        // Rounds the height up to a multiple of 8; 1001 gives 1001 % 8 = 1, plus 7, 1008.
        chunkHeight += (8 - (chunkHeight % 8)) % 8
      } else {
        chunkWidth = ceil(exportWidth / chunksPerLine.toFloat()).toInt()

        // Rounds up to a multiple of 64, 1001 becomes 1024, then steps back 64 if that exceeds the
        // safe GPU edge.
        chunkHeight += (64 - (chunkHeight % 64)) % 64

        if (chunkHeight > imageSafeGPUSize) {
          chunkHeight -= 64
        }
      }
    }
    stepCount = chunksLineCount * chunksPerLine

    if (!exportInOneChunk) {
      // The header goes to a temp file first so writeExif can merge it with the source EXIF into
      // the real output, ahead of the chunks processChunk appends.
      createTempFile().let { tmpFile ->
        FileOutputStream(tmpFile).use { fout ->
          writeHeader(fout, buffer, exportWidth, exportHeight, chunkWidth, chunkHeight,
              exportQuality)
        }

        FileInputStream(tmpFile).use { headerData ->
          val exifTags = saveSettings.exifMode

          exifTags?.setExifTagValue(Exify.TAG.ORIENTATION, 1.toShort())

          // Without an output stream the temp file is deleted and startExport returns early.
          outputStream = Encoder.createOutputStream(saveState.getOutputUri()!!) ?: run {
            tmpFile.delete()
            return
          }
          Decoder.getInputStream(loadSettings.source).use { orgIn ->
            exifTags?.writeExif(orgIn, headerData, outputStream, false)
          }
        }
        tmpFile.delete()
      }
    } else {
      nativeEncodeTempFile = createTempFile()
      outputStream = FileOutputStream(nativeEncodeTempFile)
    }
  }


  /**
   * The lazy delegate runs its block once per process, on the first read in startExport.
   */
  companion object {
    @Suppress("ObjectPropertyName")
    private val lazyLoadNativeLib by lazy {
      NativeJpegEncoder::class
    }
  }
}
