/*
 * Loads the editor's source image or video into a GPU tile texture and copies the requested region
 * of it into an output frame buffer texture on each render pass. glSetup builds the tile texture
 * and a shared preview texture, then picks the source from the load state. doOperation reads from
 * the tile texture, fills a square preview in preview mode, and writes the video position and
 * key-frame status into the video state. The protected editor and video hooks pass pause, resume,
 * playback, seek, trim and export events to the tile texture, and each does nothing until glSetup
 * has assigned it.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.R
import ly.img.android.opengl.canvas.delegates.ThreadLocalInitable
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlSourceTileTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * This operator just loads a image into a texture. If there is already a loaded image it be used instead of uploading
 * to the gpu again.
 */
open class RoxLoadOperation : RoxGlOperation() {
  private val loadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
  private val videoState by lazy { stateHandler.getStateModel(VideoState::class.java) }
  private val loadSettings by lazy { stateHandler.getStateModel(LoadSettings::class.java) }
  private val saveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }

  override val estimatedMemoryConsumptionFactor: Float = 1f

  private lateinit var sourceTileTexture: GlSourceTileTexture

  /**
   * Output texture with linear filtering that doOperation resizes to the requested size and
   * refills on every call.
   */
  private val requestedTexture by SetupInit { GlFrameBufferTexture().apply { setFilter(GLES20.GL_LINEAR) } }

  /**
   * Set by onVideoExportRequestNextFrame; compareAndSet in doOperation clears it, so the
   * next-frame status is reported once per request.
   */
  private var waitForNextVideoFrame = AtomicBoolean(false)

  override fun doOperation(requested: Requested): GlTexture {
    // Outside preview mode, a tile texture that is not ready has its source set again before
    // reading.
    if (!requested.isPreviewMode) {
      if (!sourceTileTexture.isReady()) {
        uploadImageToTexture()
      }
      if (waitForNextVideoFrame.compareAndSet(true, false)) {
        videoState.setHasNextFrame(sourceTileTexture.hasNextPreviewFrame())
      }
    }

    videoState.setPresentationTimeInNanoseconds(sourceTileTexture.getCurrentVideoPositionInNanos())
    val hasKeyFrame = sourceTileTexture.hasKeyFrame()
    videoState.setKeyFrame(hasKeyFrame)

    val glTexture = requestedTexture
    glTexture.setSize(requested.width, requested.height)

    val glInputTexture = sourceTileTexture
    // The last argument is true only outside preview mode; a false result marks this operation
    // incomplete.
    if (!glInputTexture.read(requested.region, glTexture, !requested.isPreviewMode)) {
      flagAsIncomplete()
    }

    if (requested.isPreviewMode) {
      // Reads a square region whose side is the shorter side of the request, so a 400x300 region
      // becomes 300x300, into the shared preview texture; recycle hands the copy back after use.
      val region = MultiRect.obtain(requested.region)
      val size = min(region.width, region.height)
      region.setSize(size, size, null)
      glInputTexture.read(region, previewTexture!!, false)
      region.recycle()
    }

    // Only image sources set canCache to true, so video keeps this operation dirty and it renders
    // again on each pass.
    if (!canCache) {
      flagAsDirty()
    }
    return glTexture
  }

  protected fun editorPause() {
    // In export mode, pause and resume leave the tile texture untouched.
    if (::sourceTileTexture.isInitialized && !saveState.isInExportMode) {
      sourceTileTexture.unInit()
    }
  }

  protected fun editorResume() {
    if (::sourceTileTexture.isInitialized && !saveState.isInExportMode) {
      val glVideoTexture = sourceTileTexture
      glVideoTexture.init(videoState.getPresentationTimeInNanoseconds(), videoState.isPlaying())
    }
  }

  override fun glSetup(): Boolean {
    val glVideoTexture = GlSourceTileTexture()
    // Invalidations from the tile texture request a new render, except while exporting.
    glVideoTexture.setInvalidateFlagCalback { if (!saveState.isInExportMode) flagAsDirty() }
    glVideoTexture.init(videoState.getPresentationTimeInNanoseconds(), videoState.isPlaying())
    sourceTileTexture = glVideoTexture
    // Preview side length scales with density, so 72 at density 2.0 gives a 144x144 texture.
    val previewSize = (72 * uiDensity).roundToInt()
    val texture = GlFrameBufferTexture(previewSize, previewSize)
    texture.setFilter(GLES20.GL_LINEAR)
    previewTexture = texture

    // The source is set before export mode is initialised at the current presentation time.
    uploadImageToTexture()

    if (saveState.isInExportMode) {
      glVideoTexture.initInExportMode(videoState.getPresentationTimeInNanoseconds())
    }
    return true
  }

  override fun onRelease() {
    super.onRelease()
    if (::sourceTileTexture.isInitialized) sourceTileTexture.unInit()
  }

  protected fun onVideoStop() {
    if (::sourceTileTexture.isInitialized) sourceTileTexture.stopVideo()
  }

  protected fun onVideoStart() {
    if (::sourceTileTexture.isInitialized) {
      val glVideoTexture = sourceTileTexture
      glVideoTexture.startVideo()
    }
  }

  protected fun onVideoExportStarts(trimSettings: TrimSettings) {
    if (::sourceTileTexture.isInitialized) {
      val glVideoTexture = sourceTileTexture
      glVideoTexture.initInExportMode(trimSettings.startTimeInNanoseconds.butMin(0L))
    }
    flagAsDirty()
  }

  protected fun onVideoExportRequestNextFrame() {
    waitForNextVideoFrame.set(true)
    flagAsDirty()
  }

  protected fun onVideoSeek() {
    val seekTo = videoState.getSeekTimeInNanoseconds()
    // A negative seek time means no seek is pending.
    if (seekTo > -1 && ::sourceTileTexture.isInitialized) {

      // The pending seek is cleared only if the state still holds the value read above.
      if (seekTo == videoState.getSeekTimeInNanoseconds()) {
        // reset
        videoState.setSeekTimeInNanoseconds(-1)
      }

      val glVideoTexture = sourceTileTexture
      glVideoTexture.seekVideoTo(seekTo)
    }
  }

  protected fun onVideoSeekStart() {
    if (::sourceTileTexture.isInitialized) {
      val glVideoTexture = sourceTileTexture
      glVideoTexture.startSeek()
    }
  }

  protected fun onVideoSeekStop() {
    if (::sourceTileTexture.isInitialized) {
      val glVideoTexture = sourceTileTexture
      glVideoTexture.stopSeek()
    }
  }

  /**
   * This overload only limits the playable range to the trim start and end; it does not stop
   * seeking.
   */
  protected fun onVideoSeekStop(trimSettings: TrimSettings) {
    if (::sourceTileTexture.isInitialized) {
      val glVideoTexture = sourceTileTexture
      glVideoTexture.setMinMaxVideoPosition(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds)
    }
  }

  protected fun uploadImageToTexture() {
    if (::sourceTileTexture.isInitialized) {
      // BROKEN loads a bundled placeholder drawable, VIDEO needs a non-null source and turns
      // caching off, and every other type is loaded as an image with caching on.
      when (loadState.sourceType) {
        LoadState.SourceType.BROKEN -> {
          val imageSource = ImageSource.create(R.drawable.imgly_broken_or_missing_file)
          sourceTileTexture.setSource(imageSource, false)
        }
        LoadState.SourceType.VIDEO -> {
          val uri = loadSettings.source!!
          sourceTileTexture.setSource(VideoSource.create(uri), saveState.isInExportMode)
          canCache = false
        }
        else -> {
          val imageSource = ImageSource.create(loadSettings.source)
          sourceTileTexture.setSource(imageSource, saveState.isInExportMode)
          canCache = true
        }
      }
    }
  }

  companion object {
    /**
     * Holds one value per thread and starts as null; doOperation's non-null read relies on glSetup
     * having assigned it on the same thread.
     */
    var previewTexture by ThreadLocalInitable<GlFrameBufferTexture?> { null }
  }
}
