/*
 * Tests Engine.download against a MockWebServer. It covers whole downloads, resuming from an
 * existing part file, ranged fetching for videoplayback URLs, and HLS playlists. The dl helper
 * adds each progress callback value to bytes and ignores the total callback. The return value is
 * checked as the final length of the file.
 */
package com.miribex.kerodownload

import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val server = MockWebServer()
    /**
     * The job carries no URLs, because Engine.download takes the URL as its own argument.
     */
    private val job = Job("e", "t", "l", "video", "mp4", emptyList(), null, null)
    private val f = File.createTempFile("eng", ".part")
    private val data = ByteArray(100_000) { (it * 7).toByte() }
    /**
     * The running sum of progress callbacks. It carries over between calls unless a test resets
     * it.
     */
    private var bytes = 0L

    @After fun down() { server.shutdown(); f.delete() }

    private fun dl(path: String = "/f") = Engine.download(job, server.url(path).toString(), f, { bytes += it }, {})
    private fun part(n: Int) = f.writeBytes(data.copyOf(n))
    private fun body(b: ByteArray, from: Int = 0, to: Int = b.size) = Buffer().write(b, from, to - from)
    private fun r206(from: Int, to: Int, total: String) = MockResponse().setResponseCode(206)
        .setHeader("Content-Range", "bytes $from-${to - 1}/$total").setBody(body(data, from, to))

    @Test fun wholeFileResumeAndServerAnswers() {
        // جديد: طلب واحد بلا Range
        f.delete(); server.enqueue(MockResponse().setBody(body(data)))
        assertEquals(100_000L, dl()); assertArrayEquals(data, f.readBytes())
        assertNull(server.takeRequest().getHeader("Range"))
        // استكمال: Range من طول الجزء، ثم يتوقف عند الإجمالي
        part(40_000); server.enqueue(r206(40_000, 100_000, "100000"))
        assertEquals(100_000L, dl()); assertArrayEquals(data, f.readBytes())
        // 40000 + 4194304 - 1 = 4234303: a 4 MB window that starts at the part length.
        assertEquals("bytes=40000-4234303", server.takeRequest().getHeader("Range"))
        // السيرفر تجاهل النطاق (200): يبدأ الملف من الصفر ويُرجع التقدّم
        f.writeBytes(ByteArray(40_000)); bytes = 0; server.enqueue(MockResponse().setBody(body(data)))
        // The server ignored the Range, so the part is rewritten from zero. The callbacks sum to
        // 60,000: the 100,000 received minus the 40,000 the part had already counted.
        assertEquals(100_000L, dl()); assertArrayEquals(data, f.readBytes()); assertEquals(60_000L, bytes)
        // 416: الموجود هو الملف كامل
        server.enqueue(MockResponse().setResponseCode(416))
        // The file is already 100,000 bytes from the previous step. A 416 leaves it as is and
        // returns its length.
        assertEquals(100_000L, dl()); assertArrayEquals(data, f.readBytes())
        // 206 بلا إجمالي: مقطع واحد فقط
        part(40_000); server.enqueue(r206(40_000, 50_000, "*"))
        // With "*" as the total, Engine stops after the one 206 piece, at 50,000 bytes.
        assertEquals(50_000L, dl()); assertArrayEquals(data.copyOf(50_000), f.readBytes())
        assertEquals(5, server.requestCount)
    }

    @Test fun googlevideoGoesBy4MbRanges() {
        // 4 MB plus 1000 bytes needs two 4 MB windows. The second reply ends at the real total of
        // 4195304 bytes.
        val big = ByteArray(4 * 1024 * 1024 + 1000) { it.toByte() }; val t = big.size.toString()
        f.delete()
        server.enqueue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-4194303/$t").setBody(body(big, 0, 4194304)))
        server.enqueue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 4194304-${big.size - 1}/$t").setBody(body(big, 4194304)))
        // This URL contains both videoplayback and googlevideo.com, so Engine fetches it in Range
        // windows even with no part file.
        assertEquals(big.size.toLong(), dl("/videoplayback?h=r1.googlevideo.com"))
        assertArrayEquals(big, f.readBytes())
        assertEquals("bytes=0-4194303", server.takeRequest().getHeader("Range"))
        assertEquals("bytes=4194304-8388607", server.takeRequest().getHeader("Range"))
    }

    @Test fun hlsTakesBestVariantJoinsInitAndRangesRefusesEncryptedOrEmpty() {
        val pages = mapOf(
            "/h/master.m3u8" to "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/i.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\nhi/i.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1200000\nmid/i.m3u8\n",
            "/h/hi/i.m3u8" to "#EXTM3U\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:2,\ns0.ts\n#EXTINF:2,\ns1.ts\n#EXT-X-ENDLIST\n",
            "/h/hi/s0.ts" to "AAA", "/h/hi/s1.ts" to "BBBB",
            "/h/enc.m3u8" to "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:2,\nx.ts\n",
            "/h/empty.m3u8" to "#EXTM3U\n#EXT-X-ENDLIST\n",
            // fragmented MP4 in one file: an init section, then ranges of it, the last one following on
            "/h/fmp4.m3u8" to "#EXTM3U\n#EXT-X-MAP:URI=\"all.mp4\",BYTERANGE=\"100@0\"\n#EXTINF:2,\n" +
                "#EXT-X-BYTERANGE:400@100\nall.mp4\n#EXTINF:2,\n#EXT-X-BYTERANGE:500\nall.mp4\n")
        server.dispatcher = object : Dispatcher() {
            // all.mp4 answers a start-end Range with exactly those bytes, end included. A request
            // without that Range gets the whole data. Other paths come from pages or get a 404.
            override fun dispatch(request: RecordedRequest) = if (request.path == "/h/all.mp4")
                Regex("bytes=(\\d+)-(\\d+)").find(request.getHeader("Range") ?: "")?.groupValues
                    ?.let { r206(it[1].toInt(), it[2].toInt() + 1, "100000") } ?: MockResponse().setBody(body(data))
                else pages[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        var total = 0L
        // The master entry with the highest BANDWIDTH, 2500000, is chosen: hi/i.m3u8. Its segments
        // give "AAA" + "BBBB" = 7 bytes.
        assertEquals(7L, Engine.download(job, server.url("/h/master.m3u8").toString(), f, { bytes += it }, { total = it }))
        // Both the total and the progress count segments, not bytes: 2 of 2.
        assertEquals("AAABBBB", f.readText()); assertEquals(2L, total); assertEquals(2L, bytes)
        // Init 100@0, then 400@100, then 500 continuing at 500, which makes the first 1000 bytes
        // of data. METHOD=NONE in the other playlist is not treated as encryption.
        assertEquals(1000L, dl("/h/fmp4.m3u8")); assertArrayEquals(data.copyOf(1000), f.readBytes())
        // An AES-128 key makes Engine refuse the playlist with a message containing "مشفّر", and a
        // playlist with no segments is refused with "مفيش مقاطع".
        assertTrue(assertThrows(RuntimeException::class.java) { dl("/h/enc.m3u8") }.message!!.contains("مشفّر"))
        assertTrue(assertThrows(RuntimeException::class.java) { dl("/h/empty.m3u8") }.message!!.contains("مفيش مقاطع"))
    }
}
