/*
 * ShareFlow is the base for share-sheet tests. Before each test it clears Store.jobs and registers
 * the Media provider under the "media" authority. It also starts a MockWebServer and publishes its
 * base URL in yt.origin. The dispatcher serves 3000 counted bytes for any media path and hands
 * every other path to route. Tests share text, tap through the sheet by text, and may then call
 * runService to run DownloadService on the resulting job. ShareActivityTest covers a full video
 * download with save and notification, the audio choices, and the nothing-found fallback.
 */
package com.miribex.kerodownload

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.ParcelFileDescriptor.*
import java.io.File
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A share-sheet run against a local stand-in of the site: JSON from [route], media files as bytes. */
abstract class ShareFlow {
    val app get() = RuntimeEnvironment.getApplication()

    fun until(c: () -> Boolean) {
        // Each of the 400 rounds runs the looper before checking, so posted work is done before
        // the first check. That is about 20 s in all.
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (c()) return; Thread.sleep(50) }
        fail("timed out")
    }
    fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
    fun View.texts() = tree().filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Matches by prefix, so a row is found by its first words, for example "720p".
     */
    fun View.find(t: String) = tree().filterIsInstance<TextView>().first { it.text.startsWith(t) }
    /**
     * Climbs from the found text to the nearest ancestor with a click listener, so rows whose
     * container holds the listener can still be tapped.
     */
    fun View.tap(t: String) = generateSequence(find(t) as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    val Activity.root: View get() = window.decorView

    /**
     * The default title holds an HTML entity, and the tests expect it shown and saved as "Cat &
     * Dog".
     */
    fun videoJson(b: String, title: String = "Cat &amp; Dog") = """{"title":"$title","thumbnail":"$b/t.jpg",
     "video":[{"url":"$b/v144.mp4","format":"mp4","resolution":"144p"},{"url":"$b/v360.mp4","format":"mp4","resolution":"360p"},
      {"url":"$b/v720.mp4","format":"mp4","resolution":"720p"}],
     "videoOnly":[{"url":"$b/vo1080.mp4","format":"mp4","resolution":"1080p","bitrate":3000000}],
     "audio":[{"url":"$b/a48.m4a","format":"m4a","bitrate":48},{"url":"$b/a128.m4a","format":"m4a","bitrate":128},
      {"url":"$b/a160.webm","format":"webm","bitrate":160}]}"""

    /** The device's MediaStore: takes any file under Download/ (Robolectric's FakeMediaProvider refuses videos there) and keeps what Saver writes. */
    class Media : ContentProvider() {
        /**
         * The values are kept in a companion object, so they outlive the test that set them until
         * the next insert.
         */
        companion object { var saved: ContentValues? = null }
        override fun onCreate() = true
        override fun insert(uri: Uri, v: ContentValues?): Uri { saved = v; return Uri.withAppendedPath(uri, "1") }
        /**
         * Every open writes to cacheDir/saved and truncates it, so a test reads the saved bytes
         * from that one file.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = open(File(context!!.cacheDir, "saved"), MODE_CREATE or MODE_WRITE_ONLY or MODE_TRUNCATE)
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 1
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri) = null
    }

    /**
     * JUnit makes a new instance per test, so each test gets its own server.
     */
    val server = MockWebServer()
    lateinit var b: String
    open fun route(p: String): String? = if (p.startsWith("/watch")) videoJson(b) else null

    @Before fun up() {
        Store.jobs.clear(); Robolectric.setupContentProvider(Media::class.java, "media")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val p = request.path!!
                // The body is bytes 0..2999 cast with toByte. The download test compares the saved
                // file against the same array.
                if (Regex("\\.(mp4|m4a|webm)$").containsMatchIn(p)) return MockResponse().setBody(Buffer().write(ByteArray(3000) { it.toByte() }))
                // Paths that route does not answer get a 404.
                return route(p)?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
            }
        }
        // The trailing slash is dropped so that "$b/x" forms a proper URL.
        server.start(); b = server.url("/").toString().trimEnd('/')
        System.setProperty("yt.origin", b)
    }
    @After fun down() { System.clearProperty("yt.origin"); server.shutdown() }

    fun share(text: String): Activity = Robolectric.buildActivity(ShareActivity::class.java,
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get()
    fun resolved(link: String) = share(link).also { a -> until { "تحميل مباشر" in a.root.texts() } }

    /**
     * The next started service must belong to j. The service is then run by hand, and the test
     * waits for a final or paused status.
     */
    fun runService(j: Job) {
        val i = shadowOf(app).nextStartedService
        assertEquals(j.id, i.getStringExtra("id"))
        Robolectric.buildService(DownloadService::class.java, i).create().startCommand(0, 1)
        until { j.status in setOf("done", "error", "paused") }
    }
}

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest : ShareFlow() {
    /**
     * This page has no video tag, so resolving it finds nothing.
     */
    override fun route(p: String) = if (p.startsWith("/facebook.com")) "<html><head><title>x</title></head></html>" else super.route(p)

    @Test fun sharedWatchLinkIsDownloadedSavedAndNotified() {
        val link = "https://youtu.be/abcdefghij1"
        val a = resolved("look $link")
        assertTrue("Cat & Dog" in a.root.texts())
        a.root.tap("تحميل مباشر"); a.root.tap("فيديو MP4")
        // Qualities are listed high to low, with the 1080p video-only stream included. The
        // required space after p keeps other texts out of the filter.
        assertEquals(listOf("1080p", "720p", "360p", "144p"),
            a.root.texts().filter { Regex("\\d+p ").containsMatchIn(it) }.map { it.substringBefore(' ') })
        a.root.tap("720p"); a.root.tap("تنزيل")
        assertTrue(a.isFinishing)
        val j = Store.jobs.single()
        assertEquals(link, j.referer); assertEquals("$b/t.jpg", j.thumb); assertEquals(listOf("$b/v720.mp4"), j.urls)
        runService(j)
        // done must equal the 3000 bytes the server sent.
        assertEquals(j.error, "done", j.status); assertEquals(3000L, j.done)
        assertTrue(j.savedUri!!.startsWith("content://"))
        // The saved name is the unescaped title plus .mp4.
        assertEquals("Cat & Dog.mp4", Media.saved!!.getAsString("_display_name"))
        assertArrayEquals(ByteArray(3000) { it.toByte() }, File(app.cacheDir, "saved").readBytes())
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        until { nm.allNotifications.any { it.actions != null } }   // posted just after "done"
        val n = nm.allNotifications.single { it.actions != null }
        assertEquals("Cat & Dog", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("تشغيل", "مشاركة"), n.actions.map { it.title.toString() })
    }

    @Test fun audioSheetOffersMp3FromTheBestM4aThenTheOriginals() {
        val a = resolved("https://youtu.be/abcdefghij2")
        a.root.tap("♪ صوت فقط")
        // A 192 kbps MP3 is offered and recommended even though no source has that rate. The
        // originals follow in bitrate order, highest first.
        assertEquals(listOf("MP3 • 192 kbps  (موصى به)", "MP3 • 128 kbps", "صوت فقط • WEBM 160kbps (الملف الأصلي)",
            "صوت فقط • M4A 128kbps (الملف الأصلي)", "صوت فقط • M4A 48kbps (الملف الأصلي)"),
            a.root.texts().filter { "kbps" in it })
        a.root.tap("MP3 • 128"); a.root.tap("تنزيل")
        val j = Store.jobs.single()
        // The 128 kbps MP3 job downloads the 128 kbps m4a.
        assertEquals("mp3", j.ext); assertEquals("MP3 • 128 kbps", j.label); assertEquals(listOf("$b/a128.m4a"), j.urls)
    }

    @Test fun nothingFoundCopiesTheLinkOrOpensItInTheApp() {
        val link = "$b/facebook.com/reel/1"   // a Facebook page without og:video
        val a = share(link)
        until { "نسخ الرابط للإبلاغ" in a.root.texts() }
        a.root.tap("نسخ الرابط للإبلاغ")
        assertEquals(link, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("اتنسخ الرابط، ابعته للمطور", ShadowToast.getTextOfLatestToast())
        // Opening the link in the app sends MainActivity an ACTION_SEND with browse=true, the same
        // path job6 covers.
        a.root.tap("افتح في التطبيق")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, i.component!!.className); assertEquals(Intent.ACTION_SEND, i.action)
        assertEquals(link, i.getStringExtra(Intent.EXTRA_TEXT)); assertTrue(i.getBooleanExtra("browse", false))
        assertTrue(a.isFinishing)
    }
}
