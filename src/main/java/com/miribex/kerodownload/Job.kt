/*
 * Holds the mutable state of one download job and round-trips it through org.json. toJson writes
 * each nullable string as an empty string and fromJson turns empty strings back into null, so the
 * two methods must change together. The status, progress counters and timestamps are plain vars
 * set by callers, while the two request flags are volatile.
 */
package com.miribex.kerodownload

import org.json.JSONArray
import org.json.JSONObject

// حالة مهمة تحميل واحدة، قابلة للتحويل من وإلى JSON.
class Job(
    val id: String,
    var title: String,
    var label: String,
    var kind: String,
    var ext: String,
    var urls: List<String>,
    var referer: String?,
    var thumb: String?,
) {
    var status: String = "queued"
    var done: Long = 0
    var total: Long = 0
    var error: String? = null
    /**
     * Volatile so a cancel or delete request set on one thread is seen by another thread reading
     * the flag.
     */
    @Volatile var cancel = false
    @Volatile var deleteRequested = false
    var savedUri: String? = null
    var createdAt: Long = System.currentTimeMillis()
    var startMs: Long = 0
    var endMs: Long = 0
    var exact = false

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("title", title); put("label", label); put("kind", kind)
        put("ext", ext); put("urls", JSONArray(urls))
        // An empty referer or thumb is indistinguishable from null here, so both come back as null
        // after fromJson.
        put("referer", referer ?: ""); put("thumb", thumb ?: "")
        put("status", status); put("done", done); put("total", total)
        put("error", error ?: ""); put("savedUri", savedUri ?: "")
        put("createdAt", createdAt)
        put("startMs", startMs); put("endMs", endMs); put("exact", exact)
    }

    companion object {
        // المهام التي كانت جارية أو في الانتظار تُستعاد بحالة "paused"
        fun fromJson(o: JSONObject): Job {
            // The urls array and the five constructor strings are read with get calls, which throw
            // JSONException when missing; every other field uses opt with a default.
            val ja = o.getJSONArray("urls")
            val j = Job(
                o.getString("id"), o.getString("title"), o.getString("label"),
                o.getString("kind"), o.getString("ext"),
                (0 until ja.length()).map { ja.getString(it) },
                o.optString("referer").ifEmpty { null },
                o.optString("thumb").ifEmpty { null }
            )
            j.status = o.optString("status", "queued")
            if (j.status == "running" || j.status == "queued") j.status = "paused"
            j.done = o.optLong("done"); j.total = o.optLong("total")
            j.error = o.optString("error").ifEmpty { null }
            j.savedUri = o.optString("savedUri").ifEmpty { null }
            // A missing createdAt becomes 0 rather than the constructor's current-time default,
            // because this assignment always overwrites it.
            j.createdAt = o.optLong("createdAt")
            j.startMs = o.optLong("startMs"); j.endMs = o.optLong("endMs")
            j.exact = o.optBoolean("exact")
            return j
        }
    }
}
