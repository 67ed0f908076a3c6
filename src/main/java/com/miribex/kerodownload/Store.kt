/*
 * Keeps download jobs in one shared in-memory list and persists them as a single JSON array string
 * in private preferences. init must run first, because it sets the context that prefs and save
 * use.
 */
package com.miribex.kerodownload

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray

// كل الحالة في ملف واحد.
object Store {
    private lateinit var ctx: Context
    val jobs = CopyOnWriteArrayList<Job>()
    private val lock = Any()

    fun init(c: Context) {
        ctx = c.applicationContext
        val s = prefs().getString("jobs", "[]")
        try {
            val arr = JSONArray(s ?: "[]")
            // A malformed entry ends loading, and jobs parsed before it stay in the list.
            for (i in 0 until arr.length()) jobs.add(Job.fromJson(arr.getJSONObject(i)))
        } catch (_: Exception) {}
    }

    fun save() {
        // The lock keeps concurrent saves from interleaving while each one serializes every job.
        synchronized(lock) {
            val arr = JSONArray().apply { jobs.forEach { put(it.toJson()) } }
            prefs().edit().putString("jobs", arr.toString()).apply()
        }
    }

    fun prefs(): SharedPreferences = ctx.getSharedPreferences("kd", Context.MODE_PRIVATE)
}
