/*
 * Runs ChunkedUpload against a DeviceStandIn server that has issued the token the params carry.
 * Each test writes random bytes to a local file and builds UploadParams with that file's Uri, size
 * and hash. It then checks the device's Uploads folder. The cases cover a multi-chunk upload, a
 * retry after a failed chunk, a name conflict resolved by renaming, and the hash upgrade of a file
 * already on the device. Each upload call builds a fresh ChunkedUpload, but a retry reuses the
 * same params, which carry responseCode and fileUploadId between attempts.
 */
package strategy

import app.errors.DetailedException
import app.thumbnail.FileHashHelper
import app.thumbnail.UploadErrorHandler
import app.upload.CancelCheck
import app.upload.TaskRegistry
import com.selrovik.keystone.android.upload.model.UploadParams
import com.solreno.wdt.allowPatchRequests
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rest.RestSdkWrapper
import standin.DeviceStandIn

@RunWith(RobolectricTestRunner::class)
class ChunkedUploadTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The issued token matches setAccessToken("token") in picked.
     */
    private val server = DeviceStandIn().apply { issuedTokens.add("token") }.also { allowPatchRequests() }
    private val folder = server.folder("Uploads")
    private val notCancelled = object : CancelCheck {
        override fun isCancelled() = false
    }

    /**
     * The server is closed after every test.
     */
    @After
    fun stop() = server.close()

    private fun picked(name: String, bytes: ByteArray): UploadParams {
        val file = File(context.filesDir, name).apply { writeBytes(bytes) }
        val uri = "file://" + file.path
        return UploadParams().setDeviceURL(server.url).setAccessToken("token").setDeviceId("device-1")
            .setDeviceApiVersion("2.9.0-1").setTargetFolderId(folder.id).setName(name).setFileUri(uri)
            .setFileSize(bytes.size.toLong()).setFileMimeType("image/jpeg").setHash(FileHashHelper.hashFileUri(context, uri))
    }

    private fun upload(params: UploadParams) = ChunkedUpload(params, RestSdkWrapper(), TaskRegistry()).upload(context, notCancelled)

    @Test
    fun aFileOfSeveralChunksLandsWhole() {
        // 300 000 bytes are enough for several chunks, which the PUT count checks below.
        val bytes = Random(7).nextBytes(300_000)
        val params = picked("IMG_1.jpg", bytes)
        upload(params)
        val node = server.children(folder.id).single()
        assertArrayEquals(bytes, node.content.toByteArray())
        // The file's custom field must hold the local hash, and its id must be the one recorded on
        // the params.
        assertEquals(params.hash, node.custom)
        assertEquals(params.fileUploadId, node.id)
        val puts = server.requests.filter { it.startsWith("PUT") }
        assertTrue(puts.size > 1)
        // Only the last chunk's PUT says done=true; every earlier one says done=false.
        assertTrue(puts.last().contains("done=true") && puts.dropLast(1).all { it.contains("done=false") })
    }

    @Test
    fun aFailedChunkIsRetriedFromTheStart() {
        // The server fails the first chunk, which must surface as a DetailedException with status
        // 500.
        server.failChunks = 1
        val params = picked("IMG_2.jpg", Random(8).nextBytes(2000))
        try {
            upload(params)
            fail("the chunk failed")
        } catch (e: DetailedException) {
            // handleUploadException must report the error as handled and record the 500 on the
            // params.
            assertTrue(UploadErrorHandler.handleUploadException(context, e, params, RestSdkWrapper()))
            assertEquals(500, params.responseCode)
        }
        upload(params)
        // Exactly one child has content, all 2000 bytes; the filter lets a child without content
        // sit beside it.
        assertEquals(2000, server.children(folder.id).single { it.content.size() > 0 }.content.size())
    }

    @Test
    fun aNameTakenByOtherContentIsUploadedUnderANewName() {
        // A one-byte file already holds the name with different content.
        server.file("IMG_3.jpg", folder.id, byteArrayOf(1))
        val params = picked("IMG_3.jpg", Random(9).nextBytes(2000))
        try {
            upload(params)
            fail("the name is taken")
        } catch (e: DetailedException) {
            assertEquals(409, e.code)
            assertTrue(UploadErrorHandler.handleUploadException(context, e, params, RestSdkWrapper()))
        }
        upload(params)
        // The second upload lands under IMG_3 (1).jpg, next to the untouched original.
        assertEquals(listOf("IMG_3.jpg", "IMG_3 (1).jpg"), server.children(folder.id).map { it.name })
    }

    @Test
    fun theHashUpgradeWritesTheLocalHashOntoTheDevicesFile() {
        val bytes = Random(10).nextBytes(1000)
        // The device already holds the same bytes under the same name, with a space in it.
        val onDevice = server.file("IMG 4.jpg", folder.id, bytes)
        val params = picked("IMG 4.jpg", bytes)
        // upgrade must not upload again: it must write the local hash onto the existing file and
        // take that file's id.
        ChunkedUpload(params, RestSdkWrapper(), TaskRegistry()).upgrade(context, notCancelled)
        assertEquals(params.hash, onDevice.custom)
        assertEquals(onDevice.id, params.fileUploadId)
    }
}
