package ly.img.android.pesdk.backend.encoder.video

import android.annotation.TargetApi
import android.media.MediaCodec
import android.os.Build
import android.util.Log
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.MediaSource
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * NativeCodecEncoder utilize an Android [MediaCodec] to encode one media track
 *
 * @param muxer reference to the controlling [NativeMediaMuxer]
 * @param codec is an [MediaCodec] to be used to encode the track
 * @param startAtNanosecond to ignore the range till this timestamp
 * @param endAtNanosecond to ignore the range after this timestamp
 * @param copySource to provide input if copy mode is active
 */
@Suppress("UsePropertyAccessSyntax", "PropertyName")
internal class NativeCodecEncoder(
    private val muxer: NativeMediaMuxer,
    private var codec: MediaCodec,
    private var startAtNanosecond: Long = 0L,
    private var endAtNanosecond: Long = Long.MAX_VALUE,
    private val copySource: MediaSource? = null,
) {
  private var encoderAskToStop: Boolean = false
  private var endOfStreamIsFlushed: Boolean = false

  private var sampleBuffer: ByteBuffer? = null
  private var trackIndex: Int = -1
  private var bufferInfo: MediaCodec.BufferInfo = MediaCodec.BufferInfo()
  private var encoderOutputBuffers: OutputBufferCompat = OutputBufferCompat(codec)
  private var inputBuffersOfCodec: InputBufferCompat? = null
  private val encoderInputBuffers: InputBufferCompat
    get() = inputBuffersOfCodec ?: InputBufferCompat(codec).also { inputBuffersOfCodec = it }
  private var encodedPresentationTimeInNanoseconds: Long = -1L

  private val terminableThread: SingletonReference<TerminableThread> = SingletonReference {
    TerminableThread("Encoder ${System.nanoTime()}", ::drainEncoder)
  }

  init {
    // Registering here makes the muxer count this encoder. All encoders must exist before the
    // first addTrack, or the muxer starts too early.
    muxer.addEncoder(this)
  }

  @Suppress("ConstantConditionIf")
  fun drainEncoder(loop: TerminableLoop) {
    while (true) {
      if (!loop.isAlive || endOfStreamIsFlushed) break

      // Once this track is registered, output must wait until every encoder has added its track
      // and the muxer has started. While trackIndex is -1, dequeuing continues so
      // INFO_OUTPUT_FORMAT_CHANGED can arrive.
      if (!muxer.muxerStarted && trackIndex != -1) {
        Thread.sleep(1)
        continue
      }

      val resultBufferIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_IN_MICROSECONDS)
      if (resultBufferIndex >= 0) {
        @Suppress("LocalVariableName") val outputBuffer = encoderOutputBuffers[resultBufferIndex]
            ?: throw RuntimeException("EncoderOutputBuffer $resultBufferIndex was null.")

        // Converts microseconds to nanoseconds, rounded up to the last nanosecond of that
        // microsecond. For example, 33366 µs becomes 33,366,999 ns, and copySourceSample divides
        // it back to 33366 µs.
        encodedPresentationTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000L + 999L

        // Codec-config buffers are released without being written as samples. The muxer gets that
        // data from the format passed to addTrack.
        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
          if (bufferInfo.size != 0) {
            // adjust the ByteBuffer values to match BufferInfo
            outputBuffer.position(bufferInfo.offset)
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)

            muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo)
          }
        }
        // Every dequeued buffer is released, including config and empty ones, or the codec runs
        // out of output buffers.
        codec.releaseOutputBuffer(resultBufferIndex, false)
        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
          endOfStreamIsFlushed = true
        }
      } else if (resultBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
        // Stopping waits for an empty poll, so output already pending in the codec is drained
        // first. With a timeout of 0 this loop polls without blocking.
        if (encoderAskToStop) {
          loop.isAlive = false
        }
      } else if (resultBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        encoderOutputBuffers.refresh()
      } else if (resultBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // The track is registered only when the codec reports its real output format. The muxer
        // starts after the last encoder reaches this point.
        trackIndex = muxer.addTrack(this, codec.outputFormat)
      } else {
        Log.w("Encoder", "unexpected result from audioEncoder.dequeueOutputBuffer: $resultBufferIndex")
      }
    }
  }

  private fun release() {
    codec.stop()
    codec.release()
  }

  /**
   * Copy a sample from the local copySource to the encoder till the sample is
   * [maxNanosecond] is reached or the source encodes the last frame.
   *
   * @param maxNanosecond is the nanosecond limit
   * @return The timestamp of the last pushed sample or -1 if end of stream
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  fun copySourceSample(maxNanosecond: Long = Long.MAX_VALUE): Long {
    if (copySource == null) return -1
    // Returns 0 rather than -1, so callers can tell "not ready yet" from "finished".
    if (!muxer.muxerStarted) return 0
    if (endOfStreamIsFlushed) return -1

    val firstSample = sampleBuffer == null

    val dstBuffer = sampleBuffer ?: copySource.createSampleBuffer().also { sampleBuffer = it }

    val mustBeg = encodedPresentationTimeInNanoseconds / 1000L

    do {
      copySource.pullNextSampleData(dstBuffer, bufferInfo)
    } while (bufferInfo.presentationTimeUs < mustBeg && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 || firstSample && bufferInfo.flags and BUFFER_FLAG_KEY_FRAME == 0)

    val nanoseconds = bufferInfo.presentationTimeUs * 1000L

    val result =
        if (nanoseconds < maxNanosecond && bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0) {
          nanoseconds
        } else {
          // The sample that crosses maxNanosecond, or the end of stream, is still written, but
          // flagged as end of stream.
          bufferInfo.flags = bufferInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
          endOfStreamIsFlushed = true
          -1L
        }

    muxer.writeSampleData(trackIndex, dstBuffer, bufferInfo)

    return result
  }

  /**
   * Push samples from the local copySource into the encoder till a sample with a presentation
   * timestamp of [untilNanosecond] is reached
   */
  fun decodeSource(untilNanosecond: Long, signalEndOfInput: Boolean = false) {
    while (decodeSourceFrame(untilNanosecond, signalEndOfInput)) {
      // Nothing to do
    }
  }

  /**
   * Push a sample from the local copySource into the encoder if the next sample
   * starts before [untilNanosecond] is reached
   *
   * @param untilNanosecond is the frame time to push
   * @param signalEndOfInput of end of input should be signaled if no frame was pushed
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  fun decodeSourceFrame(untilNanosecond: Long = Long.MAX_VALUE, signalEndOfInput: Boolean = false): Boolean {
    if (endOfStreamIsFlushed) return false

    @Suppress("LocalVariableName")
    var result = false
    var presentationTimeInNanoseconds: Long = Long.MAX_VALUE
    if (copySource != null) {
      val notEndOfStream = copySource.pullNextRawData { info, byteBuffer ->
        try {
          // Put #byteBuffer raw data from #info to the encoder
          // First we have to take an input buffer from the encoder
          @Suppress("LocalVariableName", "BlockingMethodInNonBlockingContext")
          val inputBufRaw = codec.dequeueInputBuffer(500000)

          if (inputBufRaw >= 0) {
            @Suppress("LocalVariableName")
            val buffers = encoderInputBuffers[inputBufRaw]

            if (buffers != null) {
              buffers.clear()
              buffers.put(byteBuffer)

              val localNanosecond = info.presentationTimeUs
              // Shifts the timestamp so that startAtNanosecond becomes time zero. For example,
              // 2,500,000 µs with a start of 2 s gives 500,000 µs.
              val relativeTime = localNanosecond - (startAtNanosecond / 1000L)

              // Remember date
              presentationTimeInNanoseconds = localNanosecond * 1000L - startAtNanosecond

              // Samples before the start are not queued.
              if (relativeTime >= 0) {
                if (localNanosecond * 1000L >= endAtNanosecond) {
                  info.flags = info.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
                }

                codec.queueInputBuffer(inputBufRaw, 0, byteBuffer.size, relativeTime, info.flags)
              } else {
                // The dequeued buffer goes back empty, or the codec runs out of input buffers.
                codec.queueInputBuffer(inputBufRaw, 0, 0, 0, 0)
              }
            }
          }
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }

      // Returns false at end of stream, when no sample was queued (the time stays Long.MAX_VALUE),
      // or when the last sample reached untilNanosecond.
      result = notEndOfStream && presentationTimeInNanoseconds < untilNanosecond

      if (signalEndOfInput && !result) {
        codec.signalEndOfInputStream()
      }
    }

    return result
  }

  fun hotChangeCodec(codec: MediaCodec) {
    // stop() releases the old codec and its thread. start() then creates a fresh thread for the
    // new codec.
    stop()
    this.codec = codec
    // The buffer wrappers belong to the released codec; the new codec's are taken from it.
    encoderOutputBuffers = OutputBufferCompat(codec)
    inputBuffersOfCodec = null
    start()
  }

  fun signalEndOfInputStream() {
    if (!endOfStreamIsFlushed) {
      try {
        codec.signalEndOfInputStream()
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  fun start() {
    // A restart after stop() drains again until it is asked to stop once more.
    encoderAskToStop = false
    codec.start()
    terminableThread.value.start()
  }

  fun startCopyMode() {
    if (trackIndex < 0) {
      // In copy mode the track uses the source format directly, since no codec output format ever
      // arrives.
      trackIndex = muxer.addTrack(this, copySource!!.format)
    }
  }

  fun stop() {
    if (terminableThread.exists()) {
      // The thread must end before release(), because it still dequeues from the codec. The flag
      // lets it finish draining.
      encoderAskToStop = true
      terminableThread.destroy {
        it.terminateSync(false)
        release()
      }
    }
  }

  companion object {
    private const val TIMEOUT_IN_MICROSECONDS = 0L

    @Suppress("ConstantConditionIf")
    private const val DEBUG = false

    /**
     * Chooses the key-frame flag constant to test, based on the SDK level.
     */
    private val BUFFER_FLAG_KEY_FRAME = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      MediaCodec.BUFFER_FLAG_KEY_FRAME
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      MediaCodec.BUFFER_FLAG_SYNC_FRAME
    } else {
      MediaCodec.BUFFER_FLAG_KEY_FRAME
    }
  }
}
