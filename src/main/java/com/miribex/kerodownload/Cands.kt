/*
 * Turns a list of raw media URLs into download options for Chooser. build normalizes and filters
 * the URLs, then checks up to 14 of them in parallel on a five-thread pool. Each URL is opened
 * with MediaExtractor to read its track types and height, and a HEAD request reads its size; when
 * the extractor fails, hints in the URL are used instead. Video-only streams are paired with the
 * largest audio-only stream for merging, and options are ordered by height and preference, with
 * audio-only options last.
 */
package com.miribex.kerodownload

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Base64
import android.webkit.CookieManager
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONObject

object Cands {
    private class Candidate(
        val url: String,
        val hasV: Boolean,
        val hasA: Boolean,
        val height: Int,
        val size: Long,
        val hls: Boolean
    )

    /**
     * Removes only bytestart and byteend and keeps every other key with all its repeated values,
     * so byte-range variants of one stream collapse to a single URL before distinct(). A URL with
     * neither parameter is returned unchanged.
     */
    fun normalize(u: String): String {
        val uri = Uri.parse(u)
        return if (uri.queryParameterNames.any { it == "bytestart" || it == "byteend" }) {
            val b = uri.buildUpon().clearQuery()
            for (k in uri.queryParameterNames) if (k != "bytestart" && k != "byteend") for (v in uri.getQueryParameters(k)) b.appendQueryParameter(k, v)
            b.build().toString()
        } else u
    }
    /**
     * Decodes the efg query parameter as unpadded URL-safe Base64, parses it as JSON and returns
     * its vencode_tag. A missing parameter, or any decode or parse failure, gives an empty string.
     */
    private fun tag(u: String): String {
        val efg = Uri.parse(u).getQueryParameter("efg") ?: return ""
        return try {
            val s = Base64.decode(efg, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            JSONObject(String(s)).optString("vencode_tag")
        } catch (_: Exception) { "" }
    }
    /**
     * Returns -1 when the response is unsuccessful, has no numeric Content-Length or throws,
     * including hitting the five-second call timeout; fmt prints nothing for -1.
     */
    private fun size(u: String, referer: String): Long {
        return try {
            val req = Request.Builder().url(u).head().header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0").header("Referer", referer).build()
            val client = App.client.newBuilder().callTimeout(5, TimeUnit.SECONDS).build()
            client.newCall(req).execute().use { if (!it.isSuccessful) -1 else it.header("Content-Length")?.toLongOrNull() ?: -1 }
        } catch (_: Exception) { -1 }
    }
    /**
     * Returns whether any track is video, whether any is audio, and the greatest video height,
     * which is 0 when no video track reports one. Null means the source could not be read. The
     * extractor is released on every path.
     */
    private fun probe(u: String, referer: String): Triple<Boolean, Boolean, Int>? {
        val mx = MediaExtractor()
        return try {
            val h = hashMapOf("User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0", "Referer" to referer)
            try { CookieManager.getInstance().getCookie(u)?.let { h["Cookie"] = it } } catch (_: Exception) { }
            mx.setDataSource(u, h)
            var v = false; var a = false; var maxH = 0
            for (i in 0 until mx.trackCount) {
                val f = mx.getTrackFormat(i)
                val m = f.getString(MediaFormat.KEY_MIME) ?: ""
                if (m.startsWith("video/")) { v = true; if (f.containsKey(MediaFormat.KEY_HEIGHT)) maxH = maxOf(maxH, f.getInteger(MediaFormat.KEY_HEIGHT)) }
                if (m.startsWith("audio/")) a = true
            }
            Triple(v, a, maxH)
        } catch (_: Throwable) { null } finally { try { mx.release() } catch (_: Throwable) { } }
    }
    /**
     * Sizes of at least 1,048,576 bytes are shown in MB with one decimal, so 3,670,016 bytes gives
     * " • 3.5 MB" and 2048 bytes gives " • 2 KB".
     */
    private fun fmt(b: Long) = when { b <= 0 -> ""; b >= 1_048_576 -> " • %.1f MB".format(b / 1_048_576.0); else -> " • ${b / 1024} KB" }
    fun build(raw: List<String>, referer: String): List<Chooser.Opt> {
        // تجاهل روابط التجزئة/الإعلانات
        val filtered = raw.map { normalize(it) }.distinct()
            .filter { !it.contains(".ts?") && !it.endsWith(".ts") && !it.contains("/ads/") }
        val cand = filtered.take(14)
        val pool = Executors.newFixedThreadPool(5)
        val list = mutableListOf<Candidate>()
        try {
            val futures = cand.map { u -> u to pool.submit(Callable<Candidate?> {
                val path = (Uri.parse(u).path ?: "").lowercase()
                // Playlists are neither probed nor sized, and are assumed to carry both video and
                // audio.
                if (path.endsWith(".m3u8")) return@Callable Candidate(u, true, true, 0, -1, true)
                val pr = probe(u, referer)
                val sz = size(u, referer)
                if (pr != null) {
                    val (v, a, h) = pr
                    if (v || a) Candidate(u, v, a, h, sz, false) else null
                } else {
                    val tag = tag(u).lowercase(); val ext = path.substringAfterLast('.', "")
                    val audio = tag.contains("audio") || tag.contains("heaac") || u.contains("mime_type=audio") || ext in listOf("mp3","m4a","aac","ogg","opus")
                    // With neither hint, the stream counts as video with audio; a video tag
                    // without an audio hint makes it video-only, so it can be merged.
                    val video = !audio && tag.contains("video")
                    // A tag containing "720p" gives a height of 720; without a match the height is
                    // 0.
                    val h = Regex("(\\d{3,4})p").find(tag)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                    Candidate(u, !audio, !video, h, sz, false)
                }
            }) }
            // Futures are awaited in order, each for up to 12 seconds. A timeout or failure drops
            // only that URL, and shutdownNow interrupts any tasks still running.
            futures.forEach { (_, f) -> try { f.get(12, TimeUnit.SECONDS)?.let { list.add(it) } } catch (_: Exception) { } }
        } finally { pool.shutdownNow() }

        val vWithA = list.filter { it.hasV && it.hasA }
        val vOnly  = list.filter { it.hasV && !it.hasA }
        // The first entry, the largest audio stream, is paired with every video-only stream.
        val aOnly  = list.filter { !it.hasV && it.hasA }.sortedByDescending { it.size }
        val aBest  = aOnly.firstOrNull()

        class Row(val h: Int, val pref: Int, val opt: Chooser.Opt)
        val rows = mutableListOf<Row>()

        // فيديو مع صوت: بدون دمج
        vWithA.forEach { c ->
            val h = if (c.height > 0) "${c.height}p • " else ""
            if (c.hls) {
                rows.add(Row(c.height, 1, Chooser.Opt("HLS • فيديو + صوت (.ts)", listOf(c.url), "ts", "video")))
            } else {
                rows.add(Row(c.height, 1, Chooser.Opt("MP4 • ${h}فيديو + صوت${fmt(c.size)}", listOf(c.url), "mp4", "video")))
            }
        }
        // فيديو فقط بدون صوت: نسمح بالدمج إن أمكن
        vOnly.forEach { c ->
            val h = if (c.height > 0) "${c.height}p • " else ""
            // The audio size is clamped at 0, so an unknown audio size of -1 never lowers the
            // combined size shown.
            if (aBest != null) rows.add(Row(c.height, 2, Chooser.Opt("MP4 • ${h}فيديو + صوت (دمج)${fmt(c.size + maxOf(aBest.size, 0))}", listOf(c.url, aBest.url), "mp4", "video")))
            else                rows.add(Row(c.height, 0, Chooser.Opt("MP4 • ${h}فيديو بدون صوت${fmt(c.size)}", listOf(c.url), "mp4", "video")))
        }

        val final = mutableListOf<Chooser.Opt>()
        // Rows are sorted by height, highest first. At equal height, a merged row (pref 2) comes
        // before a row that already has audio (pref 1). Silent video rows follow, then audio-only
        // options by descending size.
        rows.filter { it.pref>0 }.sortedWith(compareByDescending<Row>{it.h}.thenByDescending{it.pref}).forEach { final.add(it.opt) }
        rows.filter { it.pref==0 }.sortedByDescending{ it.h }.forEach { final.add(it.opt) }
        aOnly.forEach { final.add(Chooser.Opt("صوت فقط${fmt(it.size)}", listOf(it.url), "m4a", "audio")) }
        return final
    }
}
