/*
 * Tests partial downloads. The trim button on the share sheet starts TrimActivity with an intent
 * holding the preview stream pv, an audio stream pa when needed, the download urls and the
 * referer. TrimActivity sets the range with RangeBar and queues a job with startMs, endMs and
 * exact. The override of route lets one video lack a usable single-file stream, which tests how
 * the preview is chosen. RangeBar clamping and the refusal of an empty range are tested directly.
 */
package com.miribex.kerodownload

import android.content.Intent
import android.media.MediaFormat
import android.view.View
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class TrimTest : ShareFlow() {
    // abcdefghij4 has no single-file video of 240p or more: only 144p, video-only mp4/webm and audio
    override fun route(p: String) = if (!p.contains("abcdefghij4")) super.route(p) else """{"title":"HD",
      "video":[{"url":"$b/v144.mp4","format":"mp4","resolution":"144p"}],
      "videoOnly":[{"url":"$b/vo1080.mp4","format":"mp4","resolution":"1080p","bitrate":3},
        {"url":"$b/vo480.mp4","format":"mp4","resolution":"480p","bitrate":2},{"url":"$b/vw360.webm","format":"webm","resolution":"360p","bitrate":1}],
      "audio":[{"url":"$b/a128.m4a","format":"m4a","bitrate":128},{"url":"$b/o160.webm","format":"webm","bitrate":160}]}"""

    /**
     * With quality null, the default selection is kept. The returned intent is the activity that
     * was started, checked to be TrimActivity.
     */
    private fun trimIntent(link: String, quality: String?): Intent {
        val a = resolved(link)
        a.root.tap("✂ تحميل جزء"); a.root.tap("فيديو MP4")
        quality?.let { a.root.tap(it) }
        a.root.tap("التالي: اختيار الجزء")
        return shadowOf(a).nextStartedActivity.also { assertEquals(TrimActivity::class.java.name, it.component!!.className) }
    }

    @Test fun partOfAVideoIsChosenOnTheTrimScreenAndCutExactly() {
        val link = "https://youtu.be/abcdefghij3"
        val i = trimIntent(link, "720p")
        // The preview uses the 360p single file even though 720p is chosen. No pa is sent because
        // that file has audio.
        assertEquals("$b/v360.mp4", i.getStringExtra("pv")); assertNull(i.getStringExtra("pa"))
        assertEquals(listOf("$b/v720.mp4"), i.getStringArrayListExtra("urls")); assertEquals(link, i.getStringExtra("referer"))
        // 20 s long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("$b/v360.mp4"), MediaInfo(20_000, 0))
        val t = Robolectric.buildActivity(TrimActivity::class.java, i).setup().get().root
        until { "تحميل الجزء (0:20)" in t.texts() }
        val starts = t.find("بداية القص").parent as View; val ends = t.find("نهاية القص").parent as View
        starts.tap("−1ث"); ends.tap("+1ث")          // already at 0 and at the duration
        assertTrue("تحميل الجزء (0:20)" in t.texts())
        // The end moves to 19 s, and tapping the exact-cut option turns exact on.
        ends.tap("−1ث"); t.tap("◻  قص دقيق"); t.tap("تحميل الجزء")
        val j = Store.jobs.single()
        assertEquals(0L, j.startMs); assertEquals(19_000L, j.endMs); assertTrue(j.exact)
        assertEquals("جزء • 720p MP4 • فيديو + صوت", j.label); assertEquals(link, j.referer)
        // The ranged read (RangeSource) gives Robolectric's extractor no tracks, so the service falls
        // back to the full download; the cut and the exact cut read these files.
        val fmt = MediaFormat.createVideoFormat("video/avc", 320, 240)
        // These files are named by job id in cacheDir/dl, so the tracks can only be registered
        // after the job exists.
        for (n in listOf("_f0.part", "_t0.mp4"))
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(app.cacheDir, "dl/${j.id}$n").absolutePath), fmt, ByteArray(4000))
        runService(j)
        // A finished exact cut adds a suffix to the label.
        assertEquals(j.error, "done", j.status); assertEquals("جزء • 720p MP4 • فيديو + صوت • قص دقيق", j.label)
        assertTrue(j.savedUri!!.startsWith("content://"))
    }

    @Test fun previewWithoutASingleFileUsesTheLowestTwoStreamMp4() {
        val i = trimIntent("https://youtu.be/abcdefghij4", null)
        // The preview is the lowest video-only mp4, 480p rather than the 360p webm, with the 128
        // kbps m4a as pa.
        assertEquals("$b/vo480.mp4", i.getStringExtra("pv")); assertEquals("$b/a128.m4a", i.getStringExtra("pa"))
        assertEquals(listOf("$b/vo1080.mp4", "$b/a128.m4a"), i.getStringArrayListExtra("urls"))
    }

    @Test fun rangeBarKeepsTheEndAfterTheStartInsideTheDuration() {
        val r = RangeBar(app)
        r.setRange(10_000, 2_000, 5_000)
        // With a 10 s duration and a 2–5 s range, the end cannot go below start + 1000: 2,000 +
        // 1,000 = 3,000.
        r.setEnd(0); assertEquals(3_000, r.endMs)
        // The start cannot go above end − 1000: 3,000 − 1,000 = 2,000.
        r.setStart(9_000); assertEquals(2_000, r.startMs)
        r.setStart(-500); assertEquals(0, r.startMs)
        // The end is capped at the duration, 10,000.
        r.setEnd(99_000); assertEquals(10_000, r.endMs)
        r.setRange(500, 0, 500)                      // shorter than the minimum gap
        // When start + 1000 exceeds the 500 ms duration, the end stops at the duration, 500.
        r.setEnd(0); assertEquals(500, r.endMs)
        // 500 − 1000 is negative, so the start is floored to 0.
        r.setStart(400); assertEquals(0, r.startMs)
    }

    @Test fun aRangeThatDoesNotEndAfterItsStartIsRefusedAFailedPreviewKeepsTheGivenDuration() {
        val pv = "$b/slow.mp4"                      // never prepares: the range stays 0-0
        // A negative preparation delay means the player never prepares on its own.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pv), MediaInfo(20_000, -1))
        val t = Robolectric.buildActivity(TrimActivity::class.java, Intent(app, TrimActivity::class.java)
            .putExtra("pv", pv).putStringArrayListExtra("urls", arrayListOf(pv))).setup().get()
        t.root.tap("تحميل الجزء")
        // With the range still at 0–0, the job is refused with a toast, nothing is queued and the
        // screen stays open.
        assertEquals("وقت النهاية لازم يكون بعد البداية", ShadowToast.getTextOfLatestToast())
        assertTrue(Store.jobs.isEmpty()); assertFalse(t.isFinishing)
        // a preview that fails (nothing registered for it) with 30 s given: the range is 0:00-0:30
        val gone = "$b/gone.mp4"
        // durMs gives the range its length when the preview cannot supply one.
        val f = Robolectric.buildActivity(TrimActivity::class.java, Intent(app, TrimActivity::class.java)
            .putExtra("pv", gone).putStringArrayListExtra("urls", arrayListOf(gone)).putExtra("durMs", 30_000L)).setup().get()
        until { "تحميل الجزء (0:30)" in f.root.texts() }
        // The 30 s given becomes the job's endMs.
        f.root.tap("تحميل الجزء"); assertEquals(30_000L, Store.jobs.single().endMs)
    }
}
