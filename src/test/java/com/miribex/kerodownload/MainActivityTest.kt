/*
 * Tests MainActivity and PlayerActivity through their real view trees. Each test builds the
 * activity and walks the decor view to find views. It taps buttons by their visible text. It then
 * checks toasts, dialogs, started intents and services, and the shared Store.jobs queue. Work that
 * finishes later is awaited with until, which runs the main looper and sleeps in real time between
 * checks. HTTP comes from MockWebServer, and media probing comes from ShadowMediaExtractor tracks
 * registered per URL.
 */
package com.miribex.kerodownload

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Store.jobs is one list shared by the whole process, and ShareFlow tests set yt.origin to
     * their server. Clearing both before each test keeps one test's jobs and property from
     * reaching the next.
     */
    @Before fun reset() { Store.jobs.clear(); System.clearProperty("yt.origin") }

    /**
     * setClass replaces any component on the given intent, so a bare ACTION_SEND intent still
     * starts MainActivity. setup() takes the activity through create, start and resume so its
     * views exist before the test reads them.
     */
    private fun main(i: Intent = Intent()) =
        Robolectric.buildActivity(MainActivity::class.java, i.setClass(app, MainActivity::class.java)).setup().get()

    /**
     * Lists a view and all its descendants depth-first in layout order, so
     * filterIsInstance().first() gives the earliest match on screen.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>()
    private fun strings(a: Activity) = texts(a).map { it.text.toString() }
    // the button reading `label` that follows the text `after` (a row's title)
    private fun tap(a: Activity, label: String, after: String = label) =
        assertTrue(texts(a).dropWhile { it.text.toString() != after }.first { it.text.toString() == label }.performClick())
    /**
     * Checks cond up to max times, running step and sleeping 50 ms between checks. With the
     * default 200 that is about 10 s of sleep. The last assert checks once more and shows the
     * latest toast on failure.
     */
    private fun until(max: Int = 200, step: () -> Unit = { looper.idle() }, cond: () -> Boolean) {
        repeat(max) { if (cond()) return; step(); Thread.sleep(50) }
        assertTrue("timed out, toast=${toast()}", cond())
    }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * The proxy answers only getUrl and returns null for every other method. Any method with a
     * primitive return type would throw NullPointerException on unboxing, so the client under test
     * may read only the URL.
     */
    private fun req(u: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        if (m.name == "getUrl") Uri.parse(u) else null } as WebResourceRequest

    @Test fun job6_browserBlocksAdsCollectsMediaAndOffersIt() {
        val server = MockWebServer().apply { dispatcher = object : Dispatcher() {
            // Every response declares 2 × 1048576 = 2097152 bytes, which the offer dialog shows as
            // 2.0 MB.
            override fun dispatch(request: RecordedRequest) = MockResponse().setHeader("Content-Length", 2 * 1048576)
        } }
        server.start()
        try {
            val page = server.url("/watch/page.html").toString()
            val clip = server.url("/clip.mp4?x=1").toString()
            val old = server.url("/old.m4a").toString()
            val others = listOf("/p.html", "/app.js", "/i.jpg?v=1").map { server.url(it).toString() }
            // The non-media URLs also get a 720p video track. So when only clip is offered, the
            // others were excluded by their URL rather than by failed probing.
            for (u in listOf(clip, old) + others) ShadowMediaExtractor.addTrack(DataSource.toDataSource(u),
                MediaFormat.createVideoFormat("video/avc", 1280, 720), ByteArray(1))
            // A second, audio track on clip is what makes its offer read as video plus audio.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(1))
            // The page URL sits inside other shared text, and browse=true asks for the in-app
            // browser. The assertion below checks that the URL was extracted and loaded.
            val a = main(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "look $page").putExtra("browse", true))
            val web = views(a.window.decorView).filterIsInstance<WebView>().first()
            assertEquals(page, shadowOf(web).lastLoadedUrl)
            val c = shadowOf(web).webViewClient
            // A request to an ad host gets a non-null response from the client, so the WebView
            // never fetches it.
            assertNotNull(c.shouldInterceptRequest(web, req("https://securepubads.g.doubleclick.net/x.js")))
            // Media requests return null and so load normally, while the client collects them.
            assertNull(c.shouldInterceptRequest(web, req(old)))
            c.onPageStarted(web, page, null) // new page: old.m4a is forgotten
            for (u in listOf(clip) + others) assertNull(c.shouldInterceptRequest(web, req(u)))
            tap(a, "⬇ تحميل")
            // ProgressDialog extends AlertDialog, so the extra check waits for the choice dialog,
            // not the progress one.
            until { ShadowDialog.getLatestDialog().let { it is AlertDialog && it !is ProgressDialog } }
            val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            // There is one item, for clip alone: 720p from the track height, video plus audio from
            // its two tracks, and 2.0 MB from Content-Length.
            assertEquals(listOf("MP4 • 720p • فيديو + صوت • 2.0 MB"), d.items.map { it.toString() })
            d.clickOnItem(0)
            // Choosing the item adds exactly one job, with the browsed page as referer, and starts
            // the service with that job's id.
            val j = Store.jobs.single()
            assertEquals(page, j.referer); assertEquals(listOf(clip), j.urls)
            assertEquals(j.id, shadowOf(app).nextStartedService.getStringExtra("id"))
        } finally { server.shutdown() }
    }

    @Test fun job7_typedLinkWithoutMediaOpensInBrowser() {
        val a = main()
        tap(a, "⬇ تحميل")
        // Tapping with the field empty shows a toast and opens no dialog.
        assertEquals("اكتب رابط الأول", toast())
        assertNull(ShadowDialog.getLatestDialog())
        views(a.window.decorView).filterIsInstance<EditText>().first().setText(" example.com/nomedia ")
        tap(a, "⬇ تحميل")
        val msg = "ماقدرتش ألقط الفيديو تلقائي. شغّله هنا واضغط زر التحميل"
        // AutoSniffer gives up after 14 s of wall-clock time (System.currentTimeMillis is not faked)
        until(500, { looper.idleFor(Duration.ofMillis(400)) }) { toast() == msg }
        val web = views(a.window.decorView).filterIsInstance<WebView>().first()
        assertEquals("https://example.com/nomedia", shadowOf(web).lastLoadedUrl)
    }

    /**
     * The id is also used as the title, so rows are found by their id text. Ext mp3 is why sharing
     * the done job sends audio/mpeg.
     */
    private fun job(id: String, status: String) = Job(id, id, "L", "video", "mp3", listOf("u"), null, null).also { it.status = status }

    @Test fun job8_downloadsTab() {
        val r = job("R", "running").apply { done = 50; total = 100 }
        val p = job("P", "paused")
        val d = job("D", "done").apply { savedUri = "content://media/external/downloads/9" }
        Store.jobs.addAll(listOf(job("Q", "queued"), r, p, job("E", "error").apply { error = "boom" }, d))
        // Part files live in cacheDir/dl and start with the job id. Deleting P must remove P.0 and
        // P_a.m4a but leave Q.0 alone.
        val dl = File(app.cacheDir, "dl").apply { mkdirs() }
        val parts = listOf("P.0", "P_a.m4a").map { File(dl, it).apply { writeText("x") } }
        val other = File(dl, "Q.0").apply { writeText("x") }
        val a = main(Intent().putExtra("tab", 2))
        assertTrue(strings(a).containsAll(listOf("في الانتظار", "جاري التحميل 50%", "متوقف مؤقتاً", "فشل: boom", "تم التحميل")))
        // Stopping a running job only sets its cancel flag.
        tap(a, "إيقاف", "R"); assertTrue(r.cancel)
        tap(a, "استكمال", "P")
        assertEquals("P", shadowOf(app).nextStartedService.getStringExtra("id"))
        // The flag is cleared so the next assert proves that delete set it again.
        r.cancel = false
        tap(a, "حذف", "R")
        // Deleting a running job requests deletion and cancels it, but the job stays in
        // Store.jobs.
        assertTrue(r.deleteRequested && r.cancel && r in Store.jobs)
        tap(a, "حذف", "P")
        assertFalse(p in Store.jobs || parts.any { it.exists() })
        assertTrue(other.exists())
        // Deleting a paused job also removes it from the persisted "jobs" preference, not just
        // from memory.
        assertFalse(Store.prefs().getString("jobs", "")!!.contains("\"P\""))
        tap(a, "تشغيل", "D")
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals(Uri.parse(d.savedUri), play.data)
        tap(a, "مشاركة", "D")
        // The started intent carries the ACTION_SEND in EXTRA_INTENT, as a chooser intent does.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action); assertEquals("audio/mpeg", send.type)
        assertEquals(Uri.parse(d.savedUri), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test fun job9_statuses() {
        val a = main(Intent().putExtra("tab", 1))
        // Tab 1 is the statuses list, which shows an empty message before the folder exists.
        assertTrue(strings(a).any { it.startsWith("مفيش حالات") })
        val dir = File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses").apply { mkdirs() }
        File(dir, "old.jpg").apply { writeText("img"); setLastModified(1_000_000) }
        val vid = File(dir, "new.mp4").apply { writeText("vid"); setLastModified(2_000_000) }
        // Tapping the tab again makes it scan the folder created above.
        tap(a, "الحالات")
        // Entries are sorted newest first: 2,000,000 is later than 1,000,000. Videos get ▶ and
        // images get ▣.
        assertEquals(listOf("▶ new.mp4", "▣ old.jpg"), strings(a).filter { it.endsWith(".mp4") || it.endsWith(".jpg") })
        tap(a, "تشغيل", "▶ new.mp4")
        assertEquals(Uri.fromFile(vid), shadowOf(a).nextStartedActivity.data)
        val out = ByteArrayOutputStream() // MediaStore's first Downloads row
        // Bytes written to the first Downloads row are captured in out, so the copy's content can
        // be checked.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://media/external/downloads/1"), out)
        tap(a, "حفظ", "▶ new.mp4")
        until { toast() == "اتحفظت في Download/Sample Media" }
        // Saving copies the file: the status file stays and its bytes reach MediaStore.
        assertTrue(vid.exists()); assertEquals("vid", out.toString())
        assertEquals("new.mp4", shadowOf(app.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    }

    @Test fun job10_updateCheckFailsWithoutNetwork() {
        val a = main()
        tap(a, "تحديث")
        // This first toast is shown at once, before any network work.
        assertEquals("\u062c\u0627\u0631\u064a \u0627\u0644\u0628\u062d\u062b \u0639\u0646 \u062a\u062d\u062f\u064a\u062b...", toast())
        // The test has no network, so the check must end in the failure toast. 400 rounds give
        // about 20 s of sleep.
        until(400) { toast() == "\u062a\u0639\u0630\u0631 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0628\u0640 GitHub. \u062c\u0631\u0628 \u062a\u0627\u0646\u064a." }
    }

    @Test fun job11_playerPlaysDataAndClosesOnError() {
        val uri = Uri.parse("content://media/external/downloads/3")
        val a = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).setData(uri)).setup().get()
        val v = shadowOf(views(a.window.decorView).filterIsInstance<VideoView>().single())
        assertEquals(uri.toString(), v.videoURIString)
        // The listener gets a null MediaPlayer, so it must not use it. It returns true to mark the
        // error handled, then shows a toast and finishes.
        assertTrue(v.onErrorListener.onError(null, 1, 0))
        assertEquals("تعذر التشغيل", toast()); assertTrue(a.isFinishing)
    }

    @Test fun mediaPattern() {
        // The pattern must accept a media extension in any case, followed by a query or fragment,
        // and the videoplayback path.
        listOf("https://x.com/a.mp4", "https://x.com/a.M3U8?t=1", "https://x.com/a.webm#t", "https://x.com/s.m4a",
            "https://rr1---sn.googlevideo.com/videoplayback?id=1").forEach { assertTrue(it, MainActivity.MEDIA.containsMatchIn(it)) }
        // An extension must follow a dot and end the path: mp4.html and .mp4x are rejected.
        listOf("https://x.com/watch", "https://x.com/app.js", "https://x.com/i.jpg", "https://x.com/mp4.html", "https://x.com/a.mp4x")
            .forEach { assertFalse(it, MainActivity.MEDIA.containsMatchIn(it)) }
    }
}
