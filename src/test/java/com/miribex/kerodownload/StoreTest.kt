/*
 * Tests that Store.jobs survives save and init, and that Saver writes a file into MediaStore. Four
 * jobs, one per status, go through a round trip: running and queued come back paused, while done
 * and error keep their status, savedUri and error. The saver test uses ShadowContentResolver to
 * capture the inserted and updated values and the written bytes.
 */
package com.miribex.kerodownload

import android.net.Uri
import android.provider.MediaStore.MediaColumns
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun job12_queueComesBackWithUnfinishedJobsPaused() {
        Store.jobs.clear()
        val st = listOf("running", "queued", "done", "error")
        // Each job has two urls, a referer and a null thumb, so every field can be compared after
        // reloading.
        st.forEach { s -> Store.jobs.add(Job("id-$s", "T $s", "720p", "video", "mp4", listOf("http://h/v", "http://h/a"), "http://h/p", null).apply {
            status = s; done = 5; total = 10; startMs = 1000; endMs = 4000; exact = true
            if (s == "done") savedUri = "content://media/external/downloads/7"
            if (s == "error") error = "HTTP 403"
        }) }
        Store.save()
        // The list is cleared before init, so the results can only come from stored data.
        Store.jobs.clear()
        Store.init(app)
        // Order is kept, and only unfinished jobs change status.
        assertEquals(listOf("paused", "paused", "done", "error"), Store.jobs.map { it.status })
        Store.jobs.forEachIndexed { i, j ->
            assertEquals("id-${st[i]}", j.id); assertEquals("T ${st[i]}", j.title)
            assertEquals(listOf("http://h/v", "http://h/a"), j.urls); assertEquals("http://h/p", j.referer); assertNull(j.thumb)
            assertEquals(listOf(5L, 10L, 1000L, 4000L), listOf(j.done, j.total, j.startMs, j.endMs)); assertTrue(j.exact)
        }
        assertEquals("content://media/external/downloads/7", Store.jobs[2].savedUri)
        assertEquals("HTTP 403", Store.jobs[3].error)
    }

    @Test fun saverReplacesReservedCharactersAndNamesTypes() {
        val src = File(app.cacheDir, "part").apply { writeText("data") }
        val out = ByteArrayOutputStream(); val cr = shadowOf(app.contentResolver)
        cr.registerOutputStream(Uri.parse("content://media/external/downloads/1"), out)
        // Outer spaces are dropped, and each of / : * ? " < > | and the newline becomes one
        // underscore. Six reserved characters between c and d give six underscores.
        assertEquals("content://media/external/downloads/1", Saver.save(app, src, " a/b:c*?\"<>|d\n ", "webm"))
        val v = cr.insertStatements.single().contentValues
        assertEquals(listOf("a_b_c______d_.webm", "video/webm", "Download/Sample Media"),
            listOf(MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.RELATIVE_PATH).map(v::getAsString))
        // After writing, the row is updated with IS_PENDING set to 0.
        assertEquals(0, cr.updateStatements.single().contentValues.getAsInteger(MediaColumns.IS_PENDING))
        // The part file is deleted once its bytes are copied.
        assertEquals("data", out.toString()); assertFalse(src.exists())
        // The extension is matched regardless of case, and an unknown extension falls back to
        // application/octet-stream.
        assertEquals(listOf("video/mp4", "video/webm", "audio/mpeg", "audio/mp4", "video/mp2t", "video/3gpp", "video/mp4", "application/octet-stream"),
            listOf("mp4", "webm", "mp3", "m4a", "ts", "3gp", "MP4", "xyz").map(Saver::mime))
    }
}
