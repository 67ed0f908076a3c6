/*
 * Resolves an Instagram post or reel link to a single direct MP4 option by loading its public
 * embed page and extracting the escaped video_url from the JSON embedded there. resolve first
 * takes the shortcode from the link itself or, failing that, from the final request URL that get
 * reports. It then tries the reel and p embed pages in turn. get and the HEAD size check share a
 * lazily built client with an 8-second call timeout. Each failed step either returns null or moves
 * on to the next page kind.
 */
package com.miribex.kerodownload

import java.util.concurrent.TimeUnit
import okhttp3.Request

/**
 * Instagram fast path via the /embed/captioned/ page (no auth).
 */
object IgFast {
    private const val UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.0 Mobile/15E148 Safari/604.1"
    /**
     * An optional leading segment, such as a username, is allowed before p, reel, reels or tv; for
     * example, "instagram.com/reel/Abc_1-x/?igsh=1" yields "Abc_1-x".
     */
    private val codeRe = Regex("instagram\\.com/(?:[^/?#]+/)?(?:p|reel|reels|tv)/([A-Za-z0-9_-]+)")
    private val http by lazy {
        App.client.newBuilder().callTimeout(8, TimeUnit.SECONDS).build()
    }

    /**
     * This is a plain substring test on the whole URL.
     */
    fun isIg(url: String) = url.contains("instagram.com") || url.contains("instagr.am")

    // Strips the JSON escaping around the embedded video URL
    private fun clean(s: String) = s.replace("""\\+u0026""".toRegex(), "&")
        .replace("""\\+/""".toRegex(), "/")
        .replace("\\", "").replace("&amp;", "&")

    /**
     * get yields the final request URL paired with the body; it returns null on a non-2xx status
     * or any exception, and a null body becomes "".
     */
    private fun get(u: String): Pair<String, String>? = try {
        val req = Request.Builder().url(u)
            .header("User-Agent", UA)
            .header("Accept", "text/html,application/xhtml+xml,*/*;q=0.8")
            .header("Accept-Language", "en-US,en;q=0.9")
            .header("Sec-Fetch-Dest", "iframe").header("Sec-Fetch-Mode", "navigate").header("Sec-Fetch-Site", "cross-site").build()
        http.newCall(req).execute().use { r -> if (r.isSuccessful) Pair(r.request.url.toString(), r.body?.string() ?: "") else null }
    } catch (e: Exception) { null }

    /** Returns (title, opts) of a progressive MP4, or null. */
    fun resolve(url: String): Pair<String, List<Chooser.Opt>>? {
        // If the link has no shortcode, the fetched page's final URL is searched instead, for
        // example when a short link lands on /p/CODE/.
        val code = codeRe.find(url)?.groupValues?.get(1)
            ?: get(url)?.first?.let { codeRe.find(it)?.groupValues?.get(1) }
            ?: return null
        // The same code is tried as a reel, then as a post; the first page with a usable video URL
        // wins.
        for (kind in listOf("reel", "p")) {
            val r = get("https://www.instagram.com/$kind/$code/embed/captioned/") ?: continue
            val body = r.second
            // \\* accepts any number of backslashes before each quote, so this matches both plain
            // JSON and JSON nested inside a string; the lazy .*? stops at the first closing quote.
            val vm = Regex("""video_url\\*"\s*:\s*\\*"(https:.*?)\\*"""").find(body) ?: continue
            val vurl = clean(vm.groupValues[1])
            if (!vurl.startsWith("http")) continue
            // The username is optional and limited to letters, digits, dots and underscores.
            val uname = Regex("""username\\*"\s*:\s*\\*"([A-Za-z0-9._]+)""").find(body)?.groupValues?.get(1)
            var size = -1L
            try {
                val head = Request.Builder().url(vurl).head().header("User-Agent", UA).build()
                // size stays -1 if the header is missing or the HEAD request fails.
                http.newCall(head).execute().use { size = it.header("Content-Length")?.toLongOrNull() ?: -1 }
            } catch (_: Exception) {}
            val sz = if (size > 0) " • %.1f MB".format(size / 1048576.0) else ""
            // For example, "Instagram someuser Abc123", or "Instagram Abc123" when no username was
            // found.
            val title = buildString {
                append("Instagram"); if (uname != null) append(" ").append(uname); append(" ").append(code)
            }
            val opts = listOf(Chooser.Opt("MP4 • فيديو + صوت$sz", listOf(vurl), "mp4", "video"))
            return title to opts
        }
        // This is reached only when neither embed page produced an http video URL.
        return null
    }
}
