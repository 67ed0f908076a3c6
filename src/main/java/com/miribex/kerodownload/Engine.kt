/*
 * Downloads a URL into a file, either as an HTTP transfer that resumes from the file's current
 * length or as an HLS stream whose segments are joined into one file. download sends playlist URLs
 * to hls. Other URLs loop over requests built by req, appending each partial response until the
 * server's reported total is reached. Progress goes out through onBytes (byte deltas, or one per
 * HLS segment) and onTotal (a byte total, or a segment count). job.cancel is checked between
 * requests, reads and segments, and aborts with Cancelled.
 */
package com.miribex.kerodownload

import android.webkit.CookieManager
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URI

object Engine {
    /**
     * Sets the span of each ranged request, so one loop pass appends at most 4 MiB; from start 0
     * the header is "bytes=0-4194303".
     */
    private const val CHUNK = 4L * 1024 * 1024 // 4MB مقطع

    private fun req(url: String, referer: String?, range: String?): Request {
        val b = Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0")
        if (!referer.isNullOrEmpty()) b.header("Referer", referer)
        try {
            // If the cookie lookup throws, the request still goes out, just without a Cookie
            // header.
            val ck = CookieManager.getInstance().getCookie(url)
            if (!ck.isNullOrEmpty()) b.header("Cookie", ck)
        } catch (e: Exception) {}
        if (range != null) b.header("Range", range)
        return b.build()
    }

    /** ينزّل url لملف file. يرجع طول الملف الكامل. */
    fun download(job: Job, url: String, file: File, onBytes: (Long) -> Unit, onTotal: (Long) -> Unit): Long {
        // This matches ".m3u8" anywhere in the URL, including the query string.
        if (url.contains(".m3u8")) return hls(job, url, file, onBytes, onTotal)
        file.parentFile?.mkdirs()
        // روابط googlevideo.com بتتنزل دايمًا بالمقاطع
        val forceChunk = url.contains("googlevideo.com")
        var total = -1L
        while (true) {
            if (job.cancel) throw Cancelled()
            val start = file.length()
            // total stays -1 until a 206 reports it, and -1 is never in 0..start, so the loop only
            // returns here once the file length has reached a known total.
            if (total in 0..start) return start
            // A fresh file gets a plain GET with no Range header, unless chunking is forced.
            val useRange = forceChunk || start > 0L
            val rangeVal = if (useRange) "bytes=$start-${start + CHUNK - 1}" else null
            App.client.newCall(req(url, job.referer, rangeVal)).execute().use { resp ->
                when (resp.code) {
                    // The server rejected the range, which is taken to mean the file is already
                    // complete.
                    416 -> return start
                    206 -> {
                        val cr = resp.header("Content-Range") // bytes a-b/total
                        // For "bytes 0-4194303/10000000" this gives 10000000; a missing header or
                        // a "*" total gives -1.
                        total = cr?.substringAfter('/')?.toLongOrNull() ?: -1L
                        if (total > 0) onTotal(total)
                        val body = resp.body!!
                        FileOutputStream(file, true).use { out -> copy(job, body.byteStream(), out, onBytes) }
                        // With an unknown total, one chunk is taken as the whole file.
                        if (total < 0) return file.length() // ما نعرفش الإجمالي
                    }
                    200 -> {
                        val body = resp.body!!
                        val len = body.contentLength()
                        if (len > 0) onTotal(len)
                        // The server ignored the Range header and sent the full body, so progress
                        // already reported is undone with a negative delta and the file is
                        // rewritten from zero.
                        if (start > 0) { onBytes(-start); file.delete() } // بدأنا من الصفر
                        FileOutputStream(file, false).use { out -> copy(job, body.byteStream(), out, onBytes) }
                        return file.length()
                    }
                    else -> throw RuntimeException("خطأ من السيرفر (${resp.code})")
                }
            }
        }
    }

    /**
     * Pumps the stream into out in 64 KiB reads, reporting each count and checking for cancel
     * before every read.
     */
    private fun copy(job: Job, ins: InputStream, out: FileOutputStream, onBytes: (Long) -> Unit) {
        val buf = ByteArray(64 * 1024)
        while (true) {
            if (job.cancel) throw Cancelled()
            val n = ins.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            onBytes(n.toLong())
        }
    }

    // ---- HLS: يختار أعلى جودة ويدمج المقاطع في ملف واحد ----
    private fun text(url: String, referer: String?): String {
        App.client.newCall(req(url, referer, null)).execute().use { r ->
            if (!r.isSuccessful) throw RuntimeException("تعذر قراءة قائمة التشغيل (${r.code})")
            return r.body!!.string()
        }
    }

    private fun resolve(base: String, ref: String): String = URI(base).resolve(ref).toString()

    private fun hls(job: Job, url: String, file: File, onBytes: (Long) -> Unit, onTotal: (Long) -> Unit): Long {
        var mediaUrl = url
        var body = text(url, job.referer)
        // A master playlist lists variants, each as a tag followed by its URI line.
        if (body.contains("#EXT-X-STREAM-INF")) {
            // متغيّرة الجودة: اختر أعلى BANDWIDTH
            val lines = body.lines()
            var bestBw = -1L; var bestUrl: String? = null
            for (i in lines.indices) {
                if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
                    val bw = Regex("BANDWIDTH=(\\d+)").find(lines[i])?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                    val next = lines.drop(i + 1).firstOrNull { it.isNotBlank() && !it.startsWith("#") }
                    // A variant without BANDWIDTH counts as 0, and on a tie the first variant is
                    // kept.
                    if (next != null && bw > bestBw) { bestBw = bw; bestUrl = resolve(url, next.trim()) }
                }
            }
            mediaUrl = bestUrl ?: throw RuntimeException("قائمة تشغيل غير مفهومة")
            body = text(mediaUrl, job.referer)
        }
        // The negative lookahead rejects any key method except NONE.
        if (Regex("#EXT-X-KEY:METHOD=(?!NONE)").containsMatchIn(body))
            throw RuntimeException("الفيديو ده مشفّر ومش مدعوم")

        // Segment URIs are resolved against the media playlist URL, not the master URL. An
        // #EXT-X-MAP init section goes in where it stands, and a BYTERANGE ("length@offset", the
        // offset defaulting to the end of the previous range) fetches only that part of its URI.
        val segs = ArrayList<Pair<String, String?>>(); var range: String? = null; var end = 0L
        // For example, with end 0, "500@1000" gives bytes=1000-1499 and sets end to 1500; a
        // following "300" gives bytes=1500-1799.
        fun span(v: String): String { val o = v.substringAfter('@', "$end").toLong(); end = o + v.substringBefore('@').toLong(); return "bytes=$o-${end - 1}" }
        for (l in body.lines().map { it.trim() }) when {
            l.startsWith("#EXT-X-MAP:") -> Regex("URI=\"([^\"]+)\"").find(l)?.let { m ->
                segs.add(resolve(mediaUrl, m.groupValues[1]) to Regex("BYTERANGE=\"([\\d@]+)\"").find(l)?.let { span(it.groupValues[1]) }) }
            // The range is held until the next URI line.
            l.startsWith("#EXT-X-BYTERANGE:") -> range = span(l.substringAfter(':'))
            // Each URI line consumes any pending range, so the range applies to one segment only.
            l.isNotEmpty() && !l.startsWith("#") -> { segs.add(resolve(mediaUrl, l) to range); range = null }
        }
        if (segs.isEmpty()) throw RuntimeException("مفيش مقاطع في الفيديو")
        // HLS output never resumes; every call starts from an empty file.
        file.delete(); file.parentFile?.mkdirs()
        // For HLS, the total is a segment count and each finished segment reports 1.
        onTotal(segs.size.toLong())
        FileOutputStream(file, false).use { out ->
            for (s in segs) {
                if (job.cancel) throw Cancelled()
                App.client.newCall(req(s.first, job.referer, s.second)).execute().use { resp ->
                    if (!resp.isSuccessful) throw RuntimeException("فشل مقطع (${resp.code})")
                    val buf = ByteArray(64 * 1024)
                    val ins = resp.body!!.byteStream()
                    // Cancel is not checked inside a segment, only between segments.
                    while (true) { val n = ins.read(buf); if (n < 0) break; out.write(buf, 0, n) }
                }
                onBytes(1)
            }
        }
        return file.length()
    }
}
