package com.miribex.kerodownload

object Trimmer2 {
    // تنسيق الوقت بنقطة: د.ث أو س.د.ث
    fun fmt(ms: Long): String {
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%d.%02d.%02d".format(h, m, sec) else "%d.%02d".format(m, sec)
    }
}
