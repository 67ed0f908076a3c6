/*
 * Drives DownloadService end to end under Robolectric. Jobs go into Store and are started through
 * DownloadService.start, and a MockWebServer serves their bytes. Its dispatcher answers Range
 * requests with 206 and can throttle bodies. Part files get tracks on ShadowMediaExtractor, so
 * merging and MP3 conversion run against shadow media classes. Each run registers an output stream
 * for the MediaStore Downloads row it expects. await idles the main looper while polling until a
 * job reaches a final state.
 */
package com.miribex.kerodownload

import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.sin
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
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Request path to body. A path that is not in the map gets a 500.
     */
    private val files = HashMap<String, ByteArray>()
    @Volatile private var slow = false
    /**
     * run() advances this by 10 each call. The first call registers id 41, which the first test
     * expects in savedUri.
     */
    private var nextId = 40L

    @Before fun up() {
        Store.jobs.clear()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val b = files[request.path] ?: return MockResponse().setResponseCode(500)
                // "bytes=1000-" on a 400,000-byte file gives a 206 carrying bytes 1000 to 399999,
                // with "bytes 1000-399999/400000".
                val s = Regex("bytes=(\\d+)-").find(request.getHeader("Range") ?: "")?.groupValues?.get(1)?.toInt()
                val r = MockResponse().setBody(Buffer().write(b, s ?: 0, b.size - (s ?: 0)))
                if (s != null) r.setResponseCode(206).setHeader("Content-Range", "bytes $s-${b.size - 1}/${b.size}")
                // Throttling sends 8192 bytes every 50 ms. This keeps a download running long
                // enough to pause or delete it mid-way.
                return if (slow) r.throttleBody(8192, 50, TimeUnit.MILLISECONDS) else r
            }
        }
    }
    @After fun down() { server.shutdown(); Store.jobs.clear() }

    private fun job(id: String, ext: String, label: String, vararg paths: String) =
        Job(id, "T $id", label, if (ext == "mp3") "audio" else "video", ext, paths.map { server.url(it).toString() }, null, null)
    /**
     * The cache path dl/<id>_<i>.part where the service keeps the i-th stream. It is the same
     * prefix that MainActivity.delete matches.
     */
    private fun part(j: Job, i: Int = 0) = File(app.cacheDir, "dl/${j.id}_$i.part")
    private fun track(f: File, mime: String, b: ByteArray, ch: Int = 1) = ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.absolutePath),
        if (mime.startsWith("audio")) MediaFormat.createAudioFormat(mime, 44100, ch) else MediaFormat.createVideoFormat(mime, 640, 360), b)
    private fun bytes(n: Int, k: Int) = ByteArray(n) { (it * k).toByte() }

    // كما يفعل التطبيق: المهمة في Store ثم DownloadService.start؛ النظام ينشئ الخدمة من الـ intent
    private fun start(j: Job) {
        if (j !in Store.jobs) Store.jobs.add(j)
        DownloadService.start(app, j)
        // nextStartedService is the intent that DownloadService.start sent. Building the service
        // from it stands in for the system.
        Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }
    private fun done(j: Job) = assertEquals(j.error, "done", j.status)
    private fun await(c: () -> Boolean) {
        // Gives up after 20 seconds. Idling the main looper each round lets main-thread work, such
        // as status and notification updates, run.
        val end = System.currentTimeMillis() + 20_000
        while (!c()) { assertTrue("timeout", System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }
    private fun run(j: Job): ByteArrayOutputStream {
        val out = ByteArrayOutputStream(); val r = shadowOf(app.contentResolver)
        r.setNextDatabaseIdForInserts(nextId.toInt()); nextId += 10
        r.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, nextId - 9), out)
        start(j); await { j.status in setOf("done", "error", "paused") }
        return out
    }

    @Test fun twoStreamsMergedElseVideoKept() {
        val v = bytes(3000, 3); val a = bytes(2000, 5); files["/v"] = v; files["/a"] = a
        val j = job("m1", "mp4", "720p", "/v", "/a")
        track(part(j, 0), "video/avc", v); track(part(j, 1), "audio/mp4a-latm", a)
        val out = run(j)
        done(j); assertEquals("720p", j.label)
        // Both streams have tracks, so the muxed output is the video samples followed by the audio
        // samples.
        assertArrayEquals(v + a, out.toByteArray())   // ShadowMediaMuxer يكتب العينات كما هي
        assertEquals("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/41", j.savedUri)
        // The part files are gone once the result is saved.
        assertFalse(part(j, 0).exists() || part(j, 1).exists())
        val nm = app.getSystemService(NotificationManager::class.java)
        await { shadowOf(nm).allNotifications.any { n -> n.actions?.map { it.title } == listOf("تشغيل", "مشاركة") } }
        // فشل الدمج (لا مسارات): يُحفظ الفيديو وحده
        val k = job("m2", "mp4", "720p", "/v", "/a")
        val out2 = run(k)
        done(k); assertArrayEquals(v, out2.toByteArray()); assertNotNull(k.savedUri)
    }

    @Test fun mp3AtLabelBitrateElseOriginalKept() {
        val src = bytes(8000, 11); files["/a"] = src
        // The fake decoder writes 11025 16-bit samples of a sine wave for each non-empty input
        // buffer. This gives the MP3 encoder real PCM to encode.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(1000, 22050) { i, o ->
            if (i.hasRemaining()) repeat(11025) { o.putShort((sin(it * 0.06) * 8000).toInt().toShort()) }
        })
        val j = job("a1", "mp3", "MP3 • 128 kbps", "/a"); track(part(j), "audio/mp4a-latm", src)
        val mp3 = run(j).toByteArray()
        // A successful conversion keeps the label and the mp3 extension.
        done(j); assertEquals("MP3 • 128 kbps", j.label); assertEquals("mp3", j.ext)
        // أول إطار MPEG-1 Layer III؛ مؤشر معدل البت 9 = 128 kbps
        assertEquals(0xFF, mp3[0].toInt() and 0xFF); assertEquals(0xFA, mp3[1].toInt() and 0xFE)
        assertEquals(9, (mp3[2].toInt() shr 4) and 15)
        assertTrue(mp3.size > 20_000)
        // تعذر التحويل (6 قنوات): يبقى الأصل بامتداده الحقيقي
        for ((mime, ext) in listOf("audio/mp4a-latm" to "m4a", "audio/opus" to "webm")) {
            val k = job("a$ext", "mp3", "MP3 • 192 kbps", "/a"); track(part(k), mime, src, 6)
            val out = run(k)
            done(k); assertEquals(ext, k.ext); assertArrayEquals(src, out.toByteArray())
            // Failure keeps the source bytes, sets ext to the real container, and rewrites the
            // label with the original bitrate.
            assertEquals("${ext.uppercase()} • 192 kbps (تعذر التحويل لـ MP3)", k.label)
        }
    }

    @Test fun pauseKeepsPartAndResumesFromItDeleteLeavesNothing() {
        val v = bytes(400_000, 13); files["/v"] = v; slow = true
        val j = job("p1", "mp4", "720p", "/v")
        start(j); await { part(j).length() > 0 }
        j.cancel = true; await { j.status == "paused" }
        // The pause left a partial file, neither empty nor complete.
        val k = part(j).length(); assertTrue(k in 1 until v.size)
        slow = false
        val out = run(j)
        done(j); assertArrayEquals(v, out.toByteArray())
        assertNull(server.takeRequest().getHeader("Range"))
        // The first request had no Range. The resume asks for 4,194,304 bytes from the part length
        // k, so it ends at k + 4194303.
        assertEquals("bytes=$k-${k + 4194303}", server.takeRequest().getHeader("Range"))
        // حذف أثناء التحميل: لا جزء ولا مهمة
        slow = true
        val d = job("d1", "mp4", "720p", "/v")
        start(d); await { part(d).length() > 0 }
        d.deleteRequested = true; d.cancel = true
        // Deleting during a download removes the job from Store and leaves no part file.
        await { d !in Store.jobs }
        assertFalse(part(d).exists())
    }

    @Test fun aRepeatedStartForAWaitingJobRunsItOnceAStartForAMissingOneStops() {
        files["/v"] = bytes(100_000, 13); files["/w"] = bytes(3000, 7); slow = true
        val js = listOf(job("q1", "mp4", "720p", "/v"), job("q2", "mp4", "720p", "/v"), job("q3", "mp4", "720p", "/w"))
        Store.jobs.addAll(js); val r = shadowOf(app.contentResolver); r.setNextDatabaseIdForInserts(70)
        for (n in 71L..74L) r.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, n), ByteArrayOutputStream())
        // one service gets every intent, as on the device; q3 waits for a thread and is started twice
        val s = Robolectric.buildService(DownloadService::class.java).create()
        // One service instance receives all four intents with start ids 1 to 4. The second start
        // for q3 must not fetch /w twice.
        for ((n, j) in (js + js[2]).withIndex()) s.withIntent(Intent(app, DownloadService::class.java).putExtra("id", j.id)).startCommand(0, n + 1)
        // The extra sleep gives a duplicate run of q3 time to send its request before the requests
        // are counted.
        await { js.all { it.status == "done" } }; Thread.sleep(500)
        assertEquals(1, (1..server.requestCount).count { server.takeRequest().path == "/w" }); assertEquals("done", js[2].status)
        val g = Robolectric.buildService(DownloadService::class.java, Intent(app, DownloadService::class.java).putExtra("id", "gone"))
            .create().startCommand(0, 1).get()
        assertTrue(shadowOf(g).isStoppedBySelf); assertTrue(shadowOf(g).isForegroundStopped)
    }

    @Test fun serverErrorRecordedAndTrimFallsBackToFullDownload() {
        val e = job("x1", "mp4", "720p", "/missing"); run(e)
        // A 500 reply becomes an error status with the server's code in the message.
        assertEquals("error", e.status); assertEquals("خطأ من السيرفر (500)", e.error)
        // القص: القطع البعيد يفشل (ShadowMediaExtractor لا مسارات لـ RangeSource) ← تحميل كامل ثم قص محلي
        val v = bytes(5000, 17); files["/v"] = v
        val t = job("t1", "mp4", "720p", "/v"); t.startMs = 1000; t.endMs = 3000
        track(File(app.cacheDir, "dl/t1_f0.part"), "video/avc", v)
        val out = run(t)
        done(t); assertArrayEquals(v, out.toByteArray())
        // Two requests in all: the 500 for x1 and one full GET for /v with no Range.
        server.takeRequest(); assertNull(server.takeRequest().getHeader("Range")); assertEquals(2, server.requestCount)
    }
}
