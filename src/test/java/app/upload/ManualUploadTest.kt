/*
 * Checks manual uploads started through BackupModule.uploadFiles. Each picked file is a map giving
 * its content URI, task id, size, MIME type and target folder on the server. The tests cover
 * cancelling a queued task with removeFiles, adding files to a named file group, skipping a file
 * whose content hash the target folder already holds, and putting an extension upload ahead of the
 * other picked files. Results are read from the server's nodes, group calls and request log, and
 * from UploadCache and getFileList.
 */
package app.upload

import app.thumbnail.UploadUtil
import app.upload.cache.UploadCache
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableArray
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManualUploadTest {
    @Test
    fun pickedFilesUploadAndACancelledOneDoesNot() = Phone().use { phone ->
        val folder = phone.server.folder("Uploads")
        // Three files of 1000, 2000 and 3000 bytes, seeded so their content is the same on every
        // run.
        val bytes = (1..3).map { Random(it).nextBytes(1000 * it) }
        val picked = bytes.mapIndexed { i, content ->
            val uri = UploadUtil.getContentUri(phone.media.add("Download", "DOC_$i.jpg", content).toString(), false)
            JavaOnlyMap.of("fileUri", uri, "taskId", "pick-$i", "name", "DOC_$i.jpg", "fileSize", content.size.toDouble(),
                "fileMimeType", "image/jpeg", "targetFolderId", folder.id, "fileGroupId", "group-1", "fileGroupName", "Trip")
        }
        phone.backup.setManualUploadDeviceId("device-1")
        phone.backup.uploadFiles(JavaOnlyArray.from(picked))
        // pick-2 is removed right after it is queued, so DOC_2 must never reach the folder.
        phone.backup.removeFiles(JavaOnlyArray.of("pick-2"))
        phone.waitFor { phone.server.children(folder.id).size == 2 }
        // Gives DOC_2 time to appear, if it were still being sent, before the names are compared.
        phone.settle()
        val landed = phone.server.children(folder.id).associate { it.name to it.content.toByteArray() }
        assertEquals(setOf("DOC_0.jpg", "DOC_1.jpg"), landed.keys)
        assertArrayEquals(bytes[1], landed["DOC_1.jpg"])
        // Both uploaded files must belong to group-1.
        assertEquals(phone.server.children(folder.id).map { it.id }.toSet(), phone.server.groups["group-1"])
        // Two files uploading at once may each rename the group before either has recorded it.
        assertEquals(setOf("{\"name\":\"Trip\"}"), phone.server.groupPatches.toSet())
        // The cache records the rename under the same group id.
        assertTrue(UploadCache.getInstance(phone.context).isFileGroupRenamed("group-1"))
        var pending: ReadableArray? = null
        phone.backup.getFileList(PromiseImpl({ pending = it[0] as ReadableArray }, { }))
        // No task is left pending once the uploads are done and the cancelled one has been
        // dropped.
        assertEquals(0, pending!!.size())
    }

    @Test
    fun aPickedFileWhoseContentIsOnTheDeviceIsNotSentAgain() = Phone().use { phone ->
        val folder = phone.server.folder("Uploads")
        val bytes = Random(4).nextBytes(1000)
        val hash = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The folder already holds this content under another name.
        phone.server.file("Original.jpg", folder.id, bytes, custom = hash)
        val uri = UploadUtil.getContentUri(phone.media.add("Download", "Copy.jpg", bytes).toString(), false)
        phone.backup.setManualUploadDeviceId("device-1")
        phone.backup.uploadFiles(JavaOnlyArray.of(JavaOnlyMap.of("fileUri", uri, "name", "Copy.jpg", "fileSize", 1000.0,
            "fileMimeType", "image/jpeg", "targetFolderId", folder.id, "hash", hash)))
        // Waits until the client has queried by parent and content hash, then settles so that any
        // upload following it would be seen.
        phone.waitFor { phone.server.requests.any { it.contains("parentAndContentHash") } }
        phone.settle()
        // Only the original is there, so Copy.jpg was not sent.
        assertEquals(listOf("Original.jpg"), phone.server.children(folder.id).map { it.name })
    }

    @Test
    fun anExtensionUploadGoesAheadOfThePickedFiles() = Phone().use { phone ->
        val folder = phone.server.folder("Uploads")
        // pick-4, the extension's file, is the last of the six in the queue's own map order.
        val picked = (0..5).map { i ->
            val uri = UploadUtil.getContentUri(phone.media.add("Download", "DOC_$i.jpg", Random(i).nextBytes(1000)).toString(), false)
            JavaOnlyMap.of("fileUri", uri, "taskId", "pick-$i", "name", "DOC_$i.jpg", "fileSize", 1000.0,
                "fileMimeType", "image/jpeg", "targetFolderId", folder.id, "isMyCloudExtensionUpload", i == 4)
        }
        phone.backup.setManualUploadDeviceId("device-1")
        phone.backup.uploadFiles(JavaOnlyArray.from(picked))
        phone.waitFor { phone.server.children(folder.id).size == 6 }
        val created = synchronized(phone.server.nodes) { phone.server.nodes.values.filter { it.parentId == folder.id }.map { it.name } }
        // Reads the order of nodes.values as the order in which files were created. DOC_4 must
        // come first or second.
        assertTrue(created.toString(), created.indexOf("DOC_4.jpg") < 2)
    }
}
