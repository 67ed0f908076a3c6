/*
 * Resolves a Facebook link to a single direct MP4 download option by fetching the page HTML with a
 * mobile browser User-Agent and reading its Open Graph meta tags. resolve fetches the page and
 * calls meta, which uses unesc, to get the video URL and title. It then sends a HEAD request to
 * size the file. Both requests share the lazily built http client, which is a copy of App.client
 * with a 9-second call timeout.
 */
package com.miribex.kerodownload

import java.util.concurrent.TimeUnit
import okhttp3.Request

/**
 * Native Facebook video resolver.
 * Fetches the mobile page HTML and reads the og:video meta.
 */
object FbFast {
    private const val UA = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
    private val http by lazy {
        App.client.newBuilder().callTimeout(9, TimeUnit.SECONDS).build()
    }

    /**
     * This matches anywhere in the string, not just in the host.
     */
    fun isFb(url: String) = Regex("facebook\\.com|fb\\.watch|fb\\.com").containsMatchIn(url)

    private fun unesc(s: String) = s.replace("&amp;", "&").replace("&#38;", "&")
        .replace("&quot;", "\"").replace("&#x2F;", "/")

    /**
     * The first pattern expects property before content and the second expects the reverse; the
     * first match wins and its content is unescaped.
     */
    private fun meta(page: String, prop: String): String? {
        val re = Regex("<meta[^>]+property=\"" + Regex.escape(prop) + "\"[^>]+content=\"([^\"]*)\"").find(page)
            ?: Regex("<meta[^>]+content=\"([^\"]*)\"[^>]+property=\"" + Regex.escape(prop) + "\"").find(page)
        return re?.groupValues?.get(1)?.let { unesc(it) }
    }

    /** Returns (title, opts) or null if the native path can't handle it. */
    fun resolve(url: String): Pair<String, List<Chooser.Opt>>? {
        val req = Request.Builder().url(url)
            .header("User-Agent", UA)
            .header("Accept", "text/html,application/xhtml+xml,*/*;q=0.8")
            .header("Accept-Language", "en-US,en;q=0.9")
            .header("Sec-Fetch-Mode", "navigate").build()
        // A non-2xx status, a null body and an exception all become "", which the next line turns
        // into null.
        val page = try { http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() ?: "" else "" } } catch (e: Exception) { "" }
        if (page.isEmpty()) return null
        // The closing quote in meta's pattern stops "og:video" from matching the "og:video:url"
        // tag.
        val vurl = meta(page, "og:video:secure_url") ?: meta(page, "og:video:url") ?: meta(page, "og:video") ?: return null
        if (!vurl.startsWith("http")) return null
        // For example, "Cute cat | Facebook" becomes "Cute cat", and a blank result falls back to
        // the default title.
        val title = (meta(page, "og:title") ?: "Facebook video").replace(" | Facebook", "").trim().ifEmpty { "Facebook video" }
        val h = meta(page, "og:video:height")?.toIntOrNull()
        var size = -1L
        try {
            val head = Request.Builder().url(vurl).head().header("User-Agent", UA).build()
            // size stays -1 if the header is missing or not a number, or if the HEAD request
            // throws.
            http.newCall(head).execute().use { size = it.header("Content-Length")?.toLongOrNull() ?: -1L }
        } catch (_: Exception) {}
        // For example, 5242880 bytes gives " • 5.0 MB"; an unknown or zero size leaves the label
        // without a size.
        val sz = if (size > 0) " • %.1f MB".format(size / 1048576.0) else ""
        val opts = listOf(Chooser.Opt("MP4 • فيديو + صوت$sz", listOf(vurl), "mp4", "video"))
        return title to opts
    }
}
