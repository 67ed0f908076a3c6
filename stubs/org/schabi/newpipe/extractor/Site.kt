// Stand-in for the NewPipe extractor's downloader: checks that a link belongs to the site,
// points it at the configured origin and fetches its JSON description.
package org.schabi.newpipe.extractor

import org.json.JSONException
import org.json.JSONObject
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL

/**
 * The origin is the system property "yt.origin", else the environment variable "YT_ORIGIN"
 * (e.g. http://127.0.0.1:8080), else https://www.youtube.com. It is read on every request.
 */
internal object Site {
    private const val DEFAULT_ORIGIN = "https://www.youtube.com"
    private const val TIMEOUT_MS = 10_000
    private val HOSTS = setOf("youtube.com", "www.youtube.com", "m.youtube.com", "youtu.be")

    fun origin(): String {
        val set = System.getProperty("yt.origin")?.takeIf { it.isNotBlank() }
            ?: System.getenv("YT_ORIGIN")?.takeIf { it.isNotBlank() }
        return (set ?: DEFAULT_ORIGIN).trim().trimEnd('/')
    }

    /** Fetches the link with GET and parses the body as a JSON object. */
    @Throws(ExtractionException::class)
    fun fetchJson(link: String): JSONObject {
        val target = locate(link)
        val conn = try {
            URL(target).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            throw ExtractionException("cannot open $target", e)
        }
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            val code = conn.responseCode
            if (code != 200) throw ExtractionException("HTTP $code from $target")
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return JSONObject(body)
        } catch (e: IOException) {
            throw ExtractionException("cannot read $target", e)
        } catch (e: JSONException) {
            throw ExtractionException("not a JSON object: $target", e)
        } finally {
            conn.disconnect()
        }
    }

    /** The address actually fetched for a link, or ExtractionException if the link is off the site. */
    private fun locate(link: String): String {
        val origin = origin()
        val u = parse(link)
        val o = parse(origin)
        val host = u.host?.lowercase()
        if (host == null || (u.scheme?.lowercase() != "http" && u.scheme?.lowercase() != "https"))
            throw ExtractionException("not a web link: $link")
        if (host == o.host?.lowercase() && port(u) == port(o)) return link
        if (host !in HOSTS) throw ExtractionException("not on the site: $link")
        if (host == "youtu.be") {
            val id = (u.rawPath ?: "").trim('/').substringBefore('/')
            if (id.isEmpty()) throw ExtractionException("no video id in $link")
            return "$origin/watch?v=$id"
        }
        return origin + (u.rawPath ?: "") + (u.rawQuery?.let { "?$it" } ?: "")
    }

    private fun parse(link: String): URI =
        try { URI(link.trim()) } catch (e: URISyntaxException) { throw ExtractionException("bad link: $link", e) }

    private fun port(u: URI): Int =
        if (u.port != -1) u.port else if (u.scheme.equals("https", ignoreCase = true)) 443 else 80
}
