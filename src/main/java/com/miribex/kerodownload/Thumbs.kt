/*
 * Loads thumbnails into ImageViews. A hit in the 40-entry memory cache is shown at once; otherwise
 * one of three background threads downloads and decodes the image, caches it and posts it to the
 * main thread.
 */
package com.miribex.kerodownload

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.util.concurrent.Executors
import okhttp3.Request

// تحميل صور المصغّرات: كاش ذاكرة + خيوط خلفية + تطبيق على الواجهة.
object Thumbs {
    private val cache = object : LruCache<String, Bitmap>(40) {}
    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    fun load(url: String?, iv: ImageView) {
        // The tag records the URL the view currently wants, so a download that finishes after the
        // view was reused for another URL is dropped by the tag check before display.
        iv.tag = url
        iv.setImageDrawable(null)
        if (url.isNullOrEmpty()) return
        cache[url]?.let { iv.setImageBitmap(it); return }
        pool.execute {
            try {
                App.client.newCall(Request.Builder().url(url)
                    .header("User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0")
                    .build()).execute().use { r ->
                    val opts = BitmapFactory.Options().apply { inSampleSize = 2 } // توفير ذاكرة
                    // inSampleSize 2 halves width and height, so a 400x300 image decodes to
                    // 200x150. A null decode or any exception leaves the view empty.
                    val bmp = BitmapFactory.decodeStream(r.body!!.byteStream(), null, opts) ?: return@execute
                    cache.put(url, bmp)
                    main.post { if (iv.tag == url) iv.setImageBitmap(bmp) }
                }
            } catch (_: Exception) {}
        }
    }
}
