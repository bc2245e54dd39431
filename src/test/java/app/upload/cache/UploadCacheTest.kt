/*
 * Runs UploadCache on its own through each of its stores: queued upload items, the hash-to-id
 * index, dates and sizes, failed ids, renamed groups and upload logs.
 */
package app.upload.cache

import app.thumbnail.Pair2
import com.selrovik.keystone.android.upload.analytics.UploadLog
import com.selrovik.keystone.android.upload.model.UploadParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UploadCacheTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theCacheKeepsItemsHashesDatesFailuresGroupsAndLogs() {
        val cache = UploadCache.getInstance(context)
        val first = UploadParams().setTaskId("Task-1").setFileUri("content://media/1")
        cache.enqueueUploads(false, listOf(first, UploadParams().setTaskId("task-2")))
        // Task ids match regardless of case: stored as Task-1, found as TASK-1 and updated as
        // task-1.
        assertEquals("content://media/1", cache.getUploadItem("TASK-1")!!.fileUri)
        cache.updateUploadItem("task-1", first.setHash("h1"))
        assertEquals("h1", cache.getUploadItem("Task-1")!!.hash)
        cache.removeUploadItem("task-1")
        assertNull(cache.getUploadItem("Task-1"))
        assertEquals(listOf("task-2"), cache.getUploadItems(false).map { it.taskId })

        cache.setSha256Hash("1", "h")
        cache.setSha256Hash("2", "h")
        cache.setSha256Hash("2", "h")
        // Setting the same id twice lists it once, and ids keep the order in which they were
        // added.
        assertEquals(listOf("1", "2"), cache.getIdsByHash("h"))
        assertEquals(mapOf<String?, String?>("1" to "h"), cache.getHashesByIds(listOf("1")))
        cache.addIdsToHash("h", listOf("2"))
        // addIdsToHash replaces the hash's list instead of appending to it.
        assertEquals(listOf("2"), cache.getIdsByHash("h"))
        // An unknown hash gives null, not an empty list.
        assertNull(cache.getIdsByHash("none"))

        cache.saveDateSizes(mapOf("content://media/1" to Pair2(5L, 6L)))
        assertEquals(Pair2(5L, 6L), cache.getDateSize("content://media/1"))

        assertFalse(cache.isFailed("9"))
        cache.addFailedItem("9")
        assertTrue(cache.isFailed("9"))
        cache.addFileGroupRenamed("group-1")
        // Group ids also match regardless of case.
        assertTrue(cache.isFileGroupRenamed("GROUP-1"))

        cache.saveUploadLog(true, false, UploadLog(first))
        assertEquals(listOf("Task-1"), cache.getLogsWithFlags(false).map { it.taskId })
        // The log is found by a lowercase id but keeps the task id as it was first given.
        assertEquals("Task-1", cache.getAnalyticsLog("task-1")!!.getId())
    }
}
