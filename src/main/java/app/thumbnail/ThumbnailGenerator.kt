/*
 * Turns a video or image at a content URI into JPEG thumbnails keyed by ImageThumbnail.
 * createThumbnails first gets one source bitmap. For a video that is its embedded picture or a
 * sync frame from mid-duration. For an image it is a decode subsampled by powers of two toward the
 * SIZE_1080_H height, then converted to RGB_565 and transformed according to its EXIF orientation.
 * Each thumbnail is cropped or scaled from that source and compressed, and analytics events are
 * tracked. readExifDate separately returns the EXIF date-time as epoch milliseconds, or 0.
 */
package app.thumbnail

import analytics.UploadAnalytics
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.RectF
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Size
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.ImageThumbnail
import com.selrovik.keystone.android.upload.model.UploadParams
import androidx.exifinterface.media.ExifInterface as ExifReader
import logging.Logger
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import kotlin.math.max

object ThumbnailGenerator {

    // Load, resize, rotate and convert an image file to a smaller size.
    fun createThumbnails(
        context: Context,
        params: UploadParams
    ): Map<ImageThumbnail, ByteArray>? {
        // Taken before decoding, so both analytics events measure from the start of the whole job.
        val startTimestamp = System.currentTimeMillis()
        // Without a MIME type the kind of file is unknown, so no thumbnails are made.
        val mimeType = params.fileMimeType ?: return null

        // Any other MIME type returns null without tracking an event.
        if (mimeType.startsWith("video/") || mimeType.startsWith("image/")) {
            // LinkedHashMap keeps entries in insertion order, which here is ImageThumbnail's
            // declared order.
            val result = LinkedHashMap<ImageThumbnail, ByteArray>()
            try {
                // A null bitmap from either path returns null at once, skipping both analytics
                // events.
                val bitmap = if (mimeType.startsWith("video/")) {
                    // The video frame is bounded by a square of the SIZE_1080_H size. On older
                    // platforms extractVideoFrame can still return a larger frame.
                    val thumbnail = ImageThumbnail.SIZE_1080_H
                    extractVideoFrame(context, params.fileUri, Size(thumbnail.size, thumbnail.size))
                } else {
                    decodeImageForThumbnail(context, params.fileUri, params)
                } ?: return null

                // A source shorter than SIZE_200_C still gets that one thumbnail, scaled up.
                // Taller sources get every size up to their height.
                if (bitmap.height >= ImageThumbnail.SIZE_200_C.size) {
                    // The loop stops at the first value whose size exceeds the source height. It
                    // therefore relies on values being declared in ascending size; later values
                    // are never tried.
                    for (value in ImageThumbnail.values()) {
                        if (bitmap.height < value.size) {
                            break
                        }
                        result[value] = compressThumbnail(bitmap, value)
                    }
                } else {
                    result[ImageThumbnail.SIZE_200_C] = compressThumbnail(bitmap, ImageThumbnail.SIZE_200_C)
                }
                // The source is released only after every size has been compressed from it.
                bitmap.recycle()
            } catch (e: Exception) {
                // The exception message is left out when UploadAnalytics says error details are
                // hidden for this context.
                val logError = if (UploadAnalytics.hidesErrorDetails(context))
                    "Unable create thumbnails."
                else
                    "Unable create thumbnails. Error: ${e.message}"
                Logger.e(logError)
                UploadAnalytics.trackError(context, params, UploadEvent(startTimestamp, UploadEvent.EventType.PREPARED_ERROR, logError))
            }
            // This also runs after a caught failure. A failed job therefore records PREPARED_ERROR
            // and then PREPARED, and returns whatever sizes finished before the error.
            UploadAnalytics.trackEvent(context, params, UploadEvent(startTimestamp, UploadEvent.EventType.PREPARED, ""))
            return result
        }
        return null
    }

    /**
     * Returns the file's embedded picture when it has one, otherwise a sync frame near the middle.
     * Any throwable yields null, and the finally block releases the retriever on every path.
     */
    private fun extractVideoFrame(
        context: Context,
        uriString: String,
        dstSize: Size
    ): Bitmap? {
        val metadata = MediaMetadataRetriever()
        try {
            metadata.setDataSource(context, Uri.parse(uriString))
            val embeddedPicture = metadata.embeddedPicture
            if (embeddedPicture != null) {
                val frame: ByteArray = embeddedPicture

                // On API 28 and later, ImageDecoder with a software allocator gives a CPU-backed
                // bitmap that Canvas drawing and compress can read. Older versions use a mutable
                // BitmapFactory decode.
                return if (Build.VERSION.SDK_INT >= 28) {
                    ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(frame))) { decoder, _, _ ->
                        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    }
                } else {
                    val opt = BitmapFactory.Options().apply {
                        inMutable = true
                    }
                    BitmapFactory.decodeByteArray(frame, 0, frame.size, opt)
                }
            }

            // Missing metadata makes !! throw NullPointerException, which the RuntimeException
            // catch turns into null.
            val width: Int = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt()!!
            val height: Int = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt()!!
            // Duration metadata is in milliseconds and frame times are in microseconds, hence the
            // factor of 1000. A 10000 ms video is sampled at 5000000 µs.
            val duration: Long = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()!! * 1000

            // A video smaller than the target on both axes is taken at full size. Otherwise API
            // 27+ scales the frame to fit the target box, and older versions return it unscaled.
            val frame: Bitmap? = if (dstSize.width > width && dstSize.height > height) {
                metadata.getFrameAtTime(duration / 2, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    metadata.getScaledFrameAtTime(duration / 2, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, dstSize.width, dstSize.height)
                } else {
                    metadata.getFrameAtTime(duration / 2, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                }
            }
            return frame
        } catch (e: RuntimeException) {
            return null
        } catch (e: Throwable) {
            return null
        } finally {
            metadata.release()
        }
    }

    // scale and keep aspect ratio
    private fun scaleToHeight(bitmap: Bitmap, srcWidth: Int, srcHeight: Int, dstHeight: Int): Bitmap {
        // The width follows the ratio: 4000x3000 with 1080 gives 1440x1080.
        val scale = srcWidth.toFloat().toDouble() / srcHeight
        return Bitmap.createScaledBitmap(bitmap, (dstHeight * scale).toInt(), dstHeight, true)
    }

    // rotate and/or flip an image according to an EXIF orientation
    private fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap? {
        val matrix = Matrix()
        // Each case builds the matrix that brings the stored pixels upright. Flips and transposes
        // combine a rotation with a horizontal mirror. Normal, undefined or unknown values return
        // the input unchanged.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return bitmap
        }
        // On success the input is recycled, so callers must keep only the returned bitmap. On
        // OutOfMemoryError the result is null and the input is not recycled.
        return try {
            val bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            bitmap.recycle()
            bmRotated
        } catch (e: OutOfMemoryError) {
            Logger.e("rotateBitmap error: %s", e.message)
            null
        }
    }

    // compress according to thumbnail type
    private fun compressThumbnail(bitmap: Bitmap, thumbnail: ImageThumbnail): ByteArray {
        // Square sizes are center-cropped to size×size. Other sizes keep the aspect ratio at the
        // given height.
        val w = bitmap.width
        val h = bitmap.height
        val thumbnailBitmap = if (thumbnail.isSquare)
            // Both target dimensions equal the size, so fitBitmap's height-before-width parameter
            // order has no effect here.
            fitBitmap(bitmap, w, h, thumbnail.size, thumbnail.size)
        else
            scaleToHeight(bitmap, w, h, thumbnail.size)

        // Compress bitmap to jpg
        val bs = ByteArrayOutputStream()
        // JPEG at quality 85 of 100. The scaled bitmap is recycled after encoding, and only the
        // bytes are returned.
        thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bs)
        thumbnailBitmap.recycle()
        return bs.toByteArray()
    }

    // decode the image & rotate according to the EXIF orientation
    private fun decodeImageForThumbnail(
        context: Context,
        uriString: String,
        p: UploadParams
    ): Bitmap? {

        // Skip files larger than 25 MB
        if (p.fileSize > 26214400L) {
            // The limit is 25 × 1024 × 1024 bytes. A file of exactly that size is still decoded.
            return null
        }

        // load bitmap with downscale
        var bitmap = decodeSampledBitmap(
            context = context,
            uriString = uriString
        ) ?: return null

        // Convert bitmap format to RGB 565
        if (bitmap.config != Bitmap.Config.RGB_565) {
            // Decoding only prefers RGB_565, so this copy enforces two bytes per pixel when the
            // decoder chose another config.
            bitmap = bitmap.copy(Bitmap.Config.RGB_565, false)
        }

        // Check if the image should be rotated/flipped according to the EXIF orientation
        val exifOrientation: Int = readExifOrientation(
            context = context,
            uriString = uriString
        )

        // rotateBitmap recycles this bitmap whenever it transforms it, and returns null if it runs
        // out of memory.
        return rotateBitmap(bitmap, exifOrientation)
    }

    // first decode with inJustDecodeBounds=true to check dimensions
    private fun decodeSampledBitmap(context: Context, uriString: String): Bitmap? {
        val uri = Uri.parse(uriString)
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }

        // The URI is opened twice: once to read only the dimensions and once to decode the pixels,
        // because the first stream has already been consumed.
        var stream: InputStream? = context.contentResolver.openInputStream(uri)
        BitmapFactory.decodeStream(stream, null, options)
        // If openInputStream returned null, this !! throws NullPointerException, which reaches the
        // catch in createThumbnails.
        stream!!.close()

        val srcWidth = options.outWidth
        val srcHeight = options.outHeight

        val dstHeight = ImageThumbnail.SIZE_1080_H.size
        // This width keeps the source aspect ratio at the target height. A 4000×3000 source gives
        // a width of four thirds of the SIZE_1080_H size.
        val dstWidth = (dstHeight.toDouble() * srcWidth / srcHeight).toInt()

        // calculate inSampleSize
        options.inJustDecodeBounds = false
        // The decoder may ignore this preference, which is why decodeImageForThumbnail checks the
        // config again.
        options.inPreferredConfig = Bitmap.Config.RGB_565 // will be converted to RGB_565 later
        // Power-of-two subsampling keeps the decoded image at least as large as the target on both
        // axes, so later scaling only shrinks it.
        options.inSampleSize = calculateInSampleSize(srcWidth, srcHeight, dstWidth, dstHeight)

        // decode bitmap with inSampleSize
        stream = context.contentResolver.openInputStream(uri)
        val bitmap = BitmapFactory.decodeStream(stream, null, options)
        stream!!.close()
        return bitmap
    }

    // calculate inSampleSize
    private fun calculateInSampleSize(
        srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int
    ): Int {
        var inSampleSize = 1
        // A source already within the target on both axes keeps inSampleSize 1.
        if (srcHeight > dstHeight || srcWidth > dstWidth) {
            val halfHeight = srcHeight / 2
            val halfWidth = srcWidth / 2
            // Example: a 4000×3000 source with a 1440×1080 target gives halves of 2000×1500. At 1,
            // 1500 ≥ 1080 and 2000 ≥ 1440, so the size doubles to 2. At 2, 750 < 1080, so the loop
            // stops and the image decodes at 2000×1500.
            while (halfHeight / inSampleSize >= dstHeight &&
                    halfWidth / inSampleSize >= dstWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    // center crop, scaling to fit
    private fun fitBitmap(bitmap: Bitmap, srcWidth: Int, srcHeight: Int, dstHeight: Int, dstWidth: Int): Bitmap {
        // The larger ratio makes the image cover the whole destination, and the overflow on one
        // axis is split evenly on both sides. Example: 1440×1080 into 200×200 gives scale =
        // max(0.139, 0.185) = 0.185, a 266.7×200 image and left = −33.3.
        val scale = max(dstWidth / srcWidth.toDouble(), dstHeight / srcHeight.toDouble())
        val scaledWidth = srcWidth * scale
        val scaledHeight = srcHeight * scale
        val left = (dstWidth - scaledWidth) / 2
        val top = (dstHeight - scaledHeight) / 2
        val targetRect = RectF(left.toFloat(), top.toFloat(), (left + scaledWidth).toFloat(), (top + scaledHeight).toFloat())
        // The destination takes the source's config, falling back to ARGB_8888 when the config is
        // null.
        val config = bitmap.config ?: Bitmap.Config.ARGB_8888
        val dest = Bitmap.createBitmap(dstWidth, dstHeight, config)
        val canvas = Canvas(dest)
        // A null source rect draws the whole bitmap stretched into targetRect. Parts outside the
        // destination are clipped.
        canvas.drawBitmap(bitmap, null, targetRect, null)
        return dest
    }

    // read EXIF orientation data
    private fun readExifOrientation(context: Context, uriString: String): Int {
        // A null stream yields ORIENTATION_UNDEFINED, which rotateBitmap treats as no transform.
        val inputStream = context.contentResolver.openInputStream(Uri.parse(uriString))
        if (inputStream == null) {
            Logger.e("Util.readExifOrientation failed: Unable to read EXIF data from $uriString")
            return ExifInterface.ORIENTATION_UNDEFINED
        }
        // use closes the stream once the AndroidX reader has parsed it. The platform ExifInterface
        // only supplies the tag and orientation constants.
        val exif = inputStream.use { ExifReader(it) }

        val orientationString = exif.getAttribute(ExifInterface.TAG_ORIENTATION)
        // A missing orientation tag also gives ORIENTATION_UNDEFINED.
        return orientationString?.toInt() ?: ExifInterface.ORIENTATION_UNDEFINED
    }

    /**
     * Returns 0 when there is no stream or no DateTime tag, when UploadUtil.parseDate returns
     * null, or when an exception is caught.
     */
    fun readExifDate(context: Context, fileUri: String): Long {
        try {
            val inputStream = context.contentResolver.openInputStream(Uri.parse(fileUri))
                ?: return 0

            val exif = inputStream.use { ExifReader(it) }
            val dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME)

            if (dateTime.isNullOrEmpty()) {
                return 0L
            } else {
                val date = UploadUtil.parseDate(dateTime)
                if (date != null) {
                    return date.time
                }
            }
        } catch (e: java.lang.Exception) {
            // Only the URI is logged, not the exception, and the method falls through to 0.
            Logger.e("Util.readExifDate failed: Unable to read EXIF data from $fileUri")
        }
        return 0L
    }
}
