/*
 * Turns playlist progress counts into status text on the UI thread: a done/total counter while
 * done is below total, then the number added.
 */
package com.miribex.kerodownload

import android.widget.TextView

/** رد نداء حالة قائمة التشغيل؛ يحدّث النص على خيط الواجهة. */
class PlaylistStatusCallback(
    private val activity: ShareActivity,
    private val view: TextView
) : Function3<Int, Int, Int, Unit> {
    override fun invoke(done: Int, total: Int, failed: Int) {
        activity.runOnUiThread {
            // Example: total 10 with failed 3 reports 7 added, followed by a note that 3 failed.
            val added = total - failed
            view.text =
                if (done < total) "جاري تجهيز $done/$total..."
                else "تمت إضافة $added فيديو للتحميل" +
                    if (failed > 0) " ($failed فشلوا)" else ""
        }
    }
}
