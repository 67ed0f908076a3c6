/*
 * Robolectric tests for Chooser's URL and title handling and for how options are built. fromInfo
 * is checked on a hand-made StreamInfo. Cands.build is checked on URLs served by a MockWebServer,
 * whose tracks are registered on ShadowMediaExtractor, so probing sees known formats and sizes
 * without real media.
 */
package com.miribex.kerodownload

import android.media.MediaFormat
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.schabi.newpipe.extractor.MediaFormat as Fmt
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.VideoStream

@RunWith(RobolectricTestRunner::class)
class ChooserTest {
    /**
     * Only an id of exactly 11 characters from letters, digits, _ and - is rewritten. A v=
     * parameter wins over a shorts path. "abc" is too short, %21 is outside the allowed
     * characters, a 12-character shorts id is left alone, and other hosts stay unchanged.
     */
    @Test fun canonRewritesOnlyValidYouTubeIds() {
        val w = "https://www.youtube.com/watch?v=abcdefghi_-"
        mapOf(
            "https://youtu.be/abcdefghi_-?t=3" to w,
            "https://www.youtube.com/shorts/abcdefghi_-" to w,
            "https://www.youtube-nocookie.com/embed/abcdefghi_-" to w,
            "https://m.youtube.com/watch?v=abcdefghi_-&list=PL1" to w,
            "https://youtube.com/shorts/zzzzzzzzzzz?v=abcdefghi_-" to w,
            "https://youtu.be/abc" to "https://youtu.be/abc",
            "https://www.youtube.com/watch?v=abcdefghi%21-" to "https://www.youtube.com/watch?v=abcdefghi%21-",
            "https://www.youtube.com/shorts/abcdefghi_-x" to "https://www.youtube.com/shorts/abcdefghi_-x",
            "https://vimeo.com/embed/abcdefghi_-" to "https://vimeo.com/embed/abcdefghi_-",
        ).forEach { (i, o) -> assertEquals(i, o, Chooser.canon(i)) }
    }

    /**
     * "&amp;#039;" needs two rounds of decoding to become an apostrophe. The outer spaces are
     * trimmed.
     */
    @Test fun cleanUndoesRepeatedEntities() =
        assertEquals("Tom's & Jerry", Chooser.clean(" Tom&amp;#039;s &amp;amp; Jerry "))

    /**
     * vo720 beats vo720lo at the same height and format because of its higher bitrate. It is
     * paired with the best audio, a160. Mp4 comes before webm at 720p. The 1080p webm video-only
     * stream gets no row. Audio rows run by bitrate, highest first, with the duplicate 128 shown
     * once and 32 left out.
     */
    @Test fun fromInfoOrdersHeightThenMp4AndPairsMatchingAudio() {
        val mp4 = Fmt("mp4"); val webm = Fmt("webm"); val m4a = Fmt("m4a")
        val info = StreamInfo("t", emptyList(),
            listOf(VideoStream("n360", mp4, "360p", 0), VideoStream("n720w", webm, "720p", 0)),
            listOf(VideoStream("vo720lo", mp4, "720p", 100), VideoStream("vo720", mp4, "720p", 900),
                VideoStream("vo1080w", webm, "1080p", 3000)),
            listOf(128, 48, 128, 160, 64, 32).map { AudioStream("a$it", m4a, it) })
        val opts = Chooser.fromInfo(info)
        assertEquals(listOf(
            "720p MP4 • جودة عالية (دمج تلقائي)" to listOf("vo720", "a160"),
            "720p WEBM • فيديو + صوت" to listOf("n720w"),
            "360p MP4 • فيديو + صوت" to listOf("n360"),
            "صوت فقط • M4A 160kbps" to listOf("a160"), "صوت فقط • M4A 128kbps" to listOf("a128"),
            "صوت فقط • M4A 64kbps" to listOf("a64"), "صوت فقط • M4A 48kbps" to listOf("a48"),
        ), opts.map { it.label to it.urls })
    }

    @Test fun candsDropSegmentsAndAdsAndOrderRows() {
        val mb = 1048576
        val server = MockWebServer().apply { dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setHeader("Content-Length", if (request.path!!.contains("a.m4a")) mb else 2 * mb)
        } }
        server.start()
        try {
            val u = { p: String -> server.url(p).toString() }
            val v = MediaFormat.createVideoFormat("video/avc", 1920, 1080)
            val s = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)
            // Registers each format as a track of that URL. v1080 is seen as video-only, av720 as
            // video with audio, and a.m4a as audio-only.
            fun track(p: String, vararg f: MediaFormat) = f.forEach { ShadowMediaExtractor.addTrack(DataSource.toDataSource(u(p)), it, ByteArray(1)) }
            track("/v1080.mp4", v); track("/a.m4a", s)
            track("/av720.mp4", MediaFormat.createVideoFormat("video/avc", 1280, 720), s)
            track("/ads/pre.mp4", v, s); track("/seg1.ts", v, s); track("/seg2.ts?x=1", v, s)
            // The .ts segments and the /ads/ URL produce no rows. The m3u8 gets an HLS row without
            // a size.
            val all = listOf("/seg1.ts", "/seg2.ts?x=1", "/ads/pre.mp4", "/av720.mp4", "/list.m3u8", "/v1080.mp4", "/a.m4a").map(u)
            assertEquals(listOf(
                "MP4 • 1080p • فيديو + صوت (دمج) • 3.0 MB" to listOf(u("/v1080.mp4"), u("/a.m4a")),
                "MP4 • 720p • فيديو + صوت • 2.0 MB" to listOf(u("/av720.mp4")),
                "HLS • فيديو + صوت (.ts)" to listOf(u("/list.m3u8")),
                "صوت فقط • 1.0 MB" to listOf(u("/a.m4a")),
            ), Cands.build(all, u("/page")).map { it.label to it.urls })
            // without an audio stream the video-only file is offered silent, after the rows with sound
            assertEquals(listOf("MP4 • 720p • فيديو + صوت • 2.0 MB", "MP4 • 1080p • فيديو بدون صوت • 2.0 MB"),
                Cands.build(listOf(u("/v1080.mp4"), u("/av720.mp4")), u("/page")).map { it.label })
        } finally { server.shutdown() }
    }
}
