// Stand-in for the NewPipe extractor's StreamInfo: fetches a video link from the site (or the
// server named by yt.origin / YT_ORIGIN) and reads its streams from a plain JSON description:
//
//   {"title": "...", "thumbnail": "http://...",
//    "video":     [{"url": "...", "format": "mp4", "resolution": "720p", "bitrate": 1500000}],
//    "videoOnly": [{"url": "...", "format": "webm", "resolution": "1080p", "bitrate": 3000000}],
//    "audio":     [{"url": "...", "format": "m4a", "bitrate": 128}]}
//
// "format" is the container suffix (mp4, webm, m4a); audio "bitrate" is in kbps. A missing array
// is empty, a missing title gives a null name, a missing thumbnail gives no thumbnails. A JSON
// object with none of title/video/videoOnly/audio is not a video description.
package org.schabi.newpipe.extractor.stream

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.Site
import org.schabi.newpipe.extractor.exceptions.ExtractionException

class StreamInfo(
    val name: String?,
    val thumbnails: List<Image>,
    val videoStreams: List<VideoStream>,
    val videoOnlyStreams: List<VideoStream>,
    val audioStreams: List<AudioStream>,
) {
    companion object {
        @JvmStatic
        @Throws(ExtractionException::class)
        fun getInfo(url: String): StreamInfo {
            val json = Site.fetchJson(url)
            if (listOf("title", "video", "videoOnly", "audio").none { json.has(it) })
                throw ExtractionException("not a video description: $url")
            try {
                return StreamInfo(
                    name = text(json, "title"),
                    thumbnails = listOfNotNull(text(json, "thumbnail")?.takeIf { it.isNotEmpty() }?.let { Image(it) }),
                    videoStreams = objects(json, "video").map { video(it) },
                    videoOnlyStreams = objects(json, "videoOnly").map { video(it) },
                    audioStreams = objects(json, "audio").map {
                        AudioStream(it.getString("url"), format(it), it.optInt("bitrate", 0))
                    },
                )
            } catch (e: JSONException) {
                throw ExtractionException("bad video description: $url", e)
            }
        }

        private fun video(o: JSONObject) =
            VideoStream(o.getString("url"), format(o), o.optString("resolution", ""), o.optInt("bitrate", 0))

        private fun format(o: JSONObject): MediaFormat? =
            text(o, "format")?.takeIf { it.isNotEmpty() }?.let { MediaFormat(it) }

        private fun text(o: JSONObject, key: String): String? =
            if (o.isNull(key)) null else o.getString(key)

        private fun objects(o: JSONObject, key: String): List<JSONObject> {
            if (o.isNull(key)) return emptyList()
            val a: JSONArray = o.getJSONArray(key)
            return (0 until a.length()).map { a.getJSONObject(it) }
        }
    }
}
