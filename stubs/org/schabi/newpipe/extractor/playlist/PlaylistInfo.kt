// Stand-in for the NewPipe extractor's PlaylistInfo: fetches a playlist link from the site (or
// the server named by yt.origin / YT_ORIGIN) page by page. Every page is a plain JSON object:
//
//   {"name": "...", "items": [{"url": "...", "name": "..."}], "next": "<full link of the next page>"}
//
// "next" is absent or null on the last page. A page without an "items" array is not a playlist.
package org.schabi.newpipe.extractor.playlist

import org.json.JSONException
import org.json.JSONObject
import org.schabi.newpipe.extractor.InfoItemsPage
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.Site
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.stream.StreamInfoItem

class PlaylistInfo(val name: String?, val relatedItems: List<StreamInfoItem>, val nextPage: Page?) {
    companion object {
        /** Reads the first page of the playlist. */
        @JvmStatic
        @Throws(ExtractionException::class)
        fun getInfo(url: String): PlaylistInfo {
            val json = Site.fetchJson(url)
            val page = read(json, url)
            return PlaylistInfo(if (json.isNull("name")) null else json.getString("name"), page.items, page.nextPage)
        }

        /** Reads the page after the first; [url] is the playlist's own link. */
        @JvmStatic
        @Throws(ExtractionException::class)
        fun getMoreItems(service: StreamingService, url: String, page: Page): InfoItemsPage =
            read(Site.fetchJson(page.url), page.url)

        private fun read(json: JSONObject, url: String): InfoItemsPage {
            try {
                val items = json.optJSONArray("items") ?: throw ExtractionException("not a playlist page: $url")
                val list = (0 until items.length()).map {
                    val o = items.getJSONObject(it)
                    StreamInfoItem(o.getString("url"), if (o.isNull("name")) null else o.getString("name"))
                }
                val next = if (json.isNull("next")) null else json.getString("next").takeIf { it.isNotEmpty() }
                return InfoItemsPage(list, next?.let { Page(it) })
            } catch (e: JSONException) {
                throw ExtractionException("bad playlist page: $url", e)
            }
        }
    }
}
