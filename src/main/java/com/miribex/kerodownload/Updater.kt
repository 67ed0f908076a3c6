/*
 * Asks the GitHub releases API for the latest release and offers it when it is newer than the
 * installed build. check shows a toast, then, on a background thread, fetches the release JSON and
 * takes its tag, notes and first asset ending in .apk. It also reads the installed versionName.
 * The result goes back to the UI thread, which shows a failure toast, an up-to-date toast, or a
 * dialog with download and release-page buttons.
 */
package com.miribex.kerodownload

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// فحص تحديث من GitHub Releases: يقارن أحدث tag بإصدار البرنامج، ويفتح رابط التحميل.
object Updater {
    private const val API = "https://api.github.com/repos/example-dev/example-app/releases/latest"
    private const val PAGE = "https://github.com/example-dev/example-app/releases/latest"

    /**
     * Keeps only the digit runs, so "v1.10.0-beta2" becomes [1, 10, 0, 2].
     */
    private fun ver(s: String): List<Int> = Regex("\\d+").findAll(s).map { it.value.toInt() }.toList()

    /**
     * Compares part by part, padding the shorter list with zeros. "1.10" beats "1.9" because 10 >
     * 9, while "1.2" against "1.2.0" counts as equal and gives false.
     */
    private fun newer(a: String, b: String): Boolean {   // هل a أحدث من b؟
        val va = ver(a); val vb = ver(b)
        for (i in 0 until maxOf(va.size, vb.size)) {
            val x = va.getOrElse(i) { 0 }; val y = vb.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    private fun open(act: Activity, url: String) {
        // A failure to start a viewer, such as no app handling the URL, is ignored.
        try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }

    fun check(act: Activity) {
        Toast.makeText(act, "\u062c\u0627\u0631\u064a \u0627\u0644\u0628\u062d\u062b \u0639\u0646 \u062a\u062d\u062f\u064a\u062b...", Toast.LENGTH_SHORT).show()
        Thread {
            var tag = ""; var notes = ""; var apk = ""; var ok = false
            try {
                val c = URL(API).openConnection() as HttpURLConnection
                c.connectTimeout = 10000; c.readTimeout = 10000
                c.setRequestProperty("Accept", "application/vnd.github+json")
                c.setRequestProperty("User-Agent", "KeroDownload")
                if (c.responseCode == 200) {
                    val json = JSONObject(c.inputStream.bufferedReader().readText())
                    tag = json.optString("tag_name"); notes = json.optString("body")
                    val assets = json.optJSONArray("assets")
                    if (assets != null) for (i in 0 until assets.length()) {
                        val a = assets.getJSONObject(i)
                        if (a.optString("name").endsWith(".apk")) { apk = a.optString("browser_download_url"); break }
                    }
                    // Success needs HTTP 200 and a non-empty tag. Any other status, or a network
                    // or parse exception, leaves ok false and leads to the failure toast.
                    ok = tag.isNotEmpty()
                }
            } catch (_: Exception) {}
            val cur = try { act.packageManager.getPackageInfo(act.packageName, 0).versionName ?: "" } catch (_: Exception) { "" }
            act.runOnUiThread {
                // Skips all UI if the activity began finishing while the request ran.
                if (act.isFinishing) return@runOnUiThread
                when {
                    !ok -> Toast.makeText(act, "\u062a\u0639\u0630\u0631 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0628\u0640 GitHub. \u062c\u0631\u0628 \u062a\u0627\u0646\u064a.", Toast.LENGTH_LONG).show()
                    !newer(tag, cur) -> Toast.makeText(act, "\u0625\u0646\u062a \u0639\u0644\u0649 \u0622\u062e\u0631 \u0646\u0633\u062e\u0629 ($cur)", Toast.LENGTH_LONG).show()
                    else -> AlertDialog.Builder(act)
                        .setTitle("\u062a\u062d\u062f\u064a\u062b \u062c\u062f\u064a\u062f: $tag")
                        .setMessage("\u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u062d\u0627\u0644\u064a\u0629: $cur\n${notes.take(400)}")
                        .setPositiveButton("\u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u062a\u062d\u062f\u064a\u062b") { _, _ -> open(act, apk.ifEmpty { PAGE }) }
                        .setNeutralButton("\u0635\u0641\u062d\u0629 \u0627\u0644\u0625\u0635\u062f\u0627\u0631") { _, _ -> open(act, PAGE) }
                        .setNegativeButton("\u0644\u0627\u062d\u0642\u0627\u064b", null)
                        .show()
                }
            }
        }.start()
    }
}
