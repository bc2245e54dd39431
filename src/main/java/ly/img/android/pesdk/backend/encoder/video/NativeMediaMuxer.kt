/*
 * Wraps a MediaMuxer that several NativeCodecEncoder instances write into. Each encoder registers
 * itself, later adds its track, and the muxer starts only once every registered encoder has added
 * one; until then encoders wait on muxerStarted. Samples then go straight to the muxer. When no
 * writable path could be found for the Uri, output goes to a temp file that release copies into
 * the Uri through the content resolver.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.encoder.Encoder
import ly.img.android.pesdk.backend.exif.IOUtils
import ly.img.android.pesdk.utils.StorageUtils

/**
 *
 * Wrapper for Android MediaMuxer. It Simplifies usage of MediaMuxer.
 *
 *
 * MediaMuxer can not handle file descriptors from FileProvider.openTransaction.
 * This wrapper tries to circumvent this and uses content resolver for writing.
 *
 * @param outputUri The URI of the output file.
 * @param outputFormat [MediaMuxer.OutputFormat] can be either [MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4],
 * [MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM] or [MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP]
 * File will be opened or created for write.
 */
internal class NativeMediaMuxer @Throws(IOException::class) constructor(
    val outputUri: Uri,
    outputFormat: Int = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
) {
  private val muxer: MediaMuxer

  /**
   * The size of this list sets how many tracks must be added before the muxer starts, so every
   * encoder must be constructed before any of them calls addTrack.
   */
  private val encoders = ArrayList<NativeCodecEncoder>()

  private var tempFile: File? = null

  /**
   * Encoder drain threads poll this flag, so writes from addTrack must be visible to them.
   */
  @Volatile
  var muxerStarted = false
    private set

  private var trackCount = 0

  fun addEncoder(encoder: NativeCodecEncoder) {
    encoders.add(encoder)
  }

  fun addTrack(encoder: NativeCodecEncoder, mediaFormat: MediaFormat): Int {
    var res = muxer.addTrack(mediaFormat)
    trackCount++

    if (trackCount == encoders.size) {
      // With two registered encoders, the first addTrack leaves the muxer stopped and the second
      // one starts it.
      muxer.start()
      muxerStarted = true
    }
    return res
  }

  fun release() {
    try {
      muxer.stop()

      tempFile?.run {
        val fileDescriptor = Encoder.createOutputStream(outputUri)

        fileDescriptor.use { file ->
          FileInputStream(tempFile).use { input ->
            IOUtils.copy(input, file)
          }
        }

        delete()
      }
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      // Runs even if stopping or copying failed, so the muxer is always released and a leftover
      // temp file removed.
      muxer.release()
      tempFile?.delete()
    }
  }

  fun setOrientationHint(orientationHint: Int) {
    muxer.setOrientationHint(orientationHint)
  }

  fun writeSampleData(trackIndex: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
    try {
      // Errors are only printed, so a failed write does not end the caller's drain loop.
      muxer.writeSampleData(trackIndex, byteBuf, bufferInfo)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  init {
    muxer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val fileDescriptor = Encoder.getFileDescriptor(outputUri)!!
      MediaMuxer(fileDescriptor, outputFormat)
    } else {
      val context = IMGLY.getAppContext()
      val filePath = StorageUtils.determineFilePath(context, outputUri)
      if (filePath != null) {
        MediaMuxer(filePath, outputFormat)
      } else {
        Log.e("MediaMuxer", "No write permission. The copy mode is active now and export needs more time." )
        tempFile = File.createTempFile("video_", null)

        MediaMuxer(tempFile!!.absolutePath , outputFormat)
      }
    }
  }

}
