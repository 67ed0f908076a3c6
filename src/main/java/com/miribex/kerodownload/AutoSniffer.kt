/*
 * Loads the URL in an invisible WebView attached over the activity's window, and collects media
 * links from two sources: intercepted network requests that match MainActivity.MEDIA, and a page
 * script that runs on every poll. start() must be called first, because it creates wv and
 * schedules the poll Runnable on the main looper. Each poll taps the page at fixed pulses, merges
 * the script's results and decides when to stop. Both sources feed add() on the main thread, so
 * found, firstAt and title are only changed there. finish() tears down once and reports through
 * done, while cancel() tears down without reporting.
 */
package com.miribex.kerodownload

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.json.JSONArray
import org.json.JSONTokener

/**
 * يفتح الرابط في WebView مخفي ويجمع روابط الوسائط التي تظهر فيه،
 * ثم يعيدها مع عنوان الصفحة عبر done.
 */
class AutoSniffer(
    private val act: Activity,
    private val url: String,
    private val done: (List<String>, String?) -> Unit
) {
    /**
     * Keeps insertion order and drops duplicates, so done receives each link once, in the order it
     * was first seen.
     */
    private val found = LinkedHashSet<String>()
    private val ui = Handler(Looper.getMainLooper())
    // حاوية شفافة لا تعترض أحداث اللمس (تتركها تمر تحتها)
    private val holder = object : FrameLayout(act) {
        // Returning false means the holder never handles a touch, so touches pass to the views
        // beneath it.
        override fun dispatchTouchEvent(e: MotionEvent): Boolean = false
    }
    private lateinit var wv: WebView
    private var polls = 0
    private var finished = false
    private val startAt = System.currentTimeMillis()
    /**
     * Wall-clock time of the first new link, where 0 means no link yet; poll uses it to decide
     * when to stop early.
     */
    private var firstAt = 0L
    private var title: String? = null

    /**
     * Only a link that is not already in found can set firstAt, and it is set only once.
     */
    private fun add(u: String) { if (found.add(u) && firstAt == 0L) firstAt = System.currentTimeMillis() }

    fun start() {
        wv = WebView(act).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // واجهة الديسكتوب لصفحات إنستقرام وفيسبوك
            if (this@AutoSniffer.url.let { it.contains("instagram.com") || it.contains("facebook.com") || it.contains("fb.watch") }) {
                settings.userAgentString = DESKTOP_UA
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
            }
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse? {
                    if (AdBlock.shouldBlock(r.url)) return AdBlock.empty()
                    // أي طلب يطابق نمط الوسائط يُضاف إلى النتائج
                    val link = r.url.toString()
                    // shouldInterceptRequest is called off the main thread, so matching links are
                    // posted to ui instead of being added here.
                    if (MainActivity.MEDIA.containsMatchIn(link)) ui.post { add(link) }
                    return null
                }
                // لا نسمح بالتنقل إلا إلى روابط http/https
                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean =
                    !(r.url.scheme ?: "").startsWith("http")
            }
        }
        holder.alpha = 0f // غير مرئي للمستخدم
        val dm = act.resources.displayMetrics
        // Sized to the full display so the page gets a real layout instead of zero size, even
        // though alpha is 0.
        holder.addView(wv, FrameLayout.LayoutParams(dm.widthPixels, dm.heightPixels))
        val root = act.window.decorView as ViewGroup
        root.addView(holder, FrameLayout.LayoutParams(dm.widthPixels, dm.heightPixels))

        wv.loadUrl(url)
        // The first poll runs after 1.5 s, and each later poll reschedules itself 400 ms after the
        // previous one.
        ui.postDelayed(poll, 1500)
    }

    // نقرة اصطناعية وسط الصفحة لتشغيل الفيديو
    private fun tap() {
        try {
            val x = wv.width / 2f
            // The tap lands at the horizontal centre, 40% of the way down; for example, a
            // 1080x2000 view is tapped at (540, 800).
            val y = wv.height * 0.4f
            val t = SystemClock.uptimeMillis()
            val d = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
            val u = MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0)
            wv.dispatchTouchEvent(d); wv.dispatchTouchEvent(u)
            // MotionEvent instances come from a pool, so both are recycled after they are
            // dispatched.
            d.recycle(); u.recycle()
        } catch (ex: Exception) {}
    }

    private val poll = object : Runnable {
        override fun run() {
            // Ends this run if finish() or cancel() has already closed the session.
            if (finished) return
            polls++
            // نقرات في النبضات 4 و9 و16
            if (polls == 4 || polls == 9 || polls == 16) tap()
            try {
                wv.evaluateJavascript(JS) { s ->
                    if (s != null && s != "null") {
                        try {
                            // evaluateJavascript returns the script's string JSON-encoded, so it
                            // is unquoted first and then parsed as [title, links].
                            val raw = JSONTokener(s).nextValue() as String
                            val jsonArray = JSONArray(raw)
                            val t = jsonArray.optString(0).takeIf { it.isNotBlank() }
                            // A blank title keeps the value from an earlier poll.
                            if (t != null) title = t
                            val ma = jsonArray.getJSONArray(1)
                            // Only entries that start with http are added.
                            for (i in 0 until ma.length()) ma.getString(i).let { if (it.startsWith("http")) add(it) }
                        } catch (ignored: Exception) {}
                    }
                }
            } catch (e: Exception) {}
            val now = System.currentTimeMillis()
            // Counts from the first link, not the latest one: if the first link arrives at 3.0 s,
            // the first poll after 4.2 s finishes.
            val quiet = firstAt != 0L && (now - firstAt) > 1200
            // Otherwise the hard limit is 14 s from construction, not from start().
            if (quiet || now - startAt > 14000) finish() else ui.postDelayed(this, 400)
        }
    }

    fun finish() {
        // The shared finished flag means finish and cancel act only once between them, so done is
        // called at most once.
        if (finished) return
        finished = true
        ui.removeCallbacks(poll)
        // Teardown errors are swallowed so that done still runs afterwards.
        try { (holder.parent as? ViewGroup)?.removeView(holder); wv.stopLoading(); wv.destroy() } catch (e: Exception) {}
        done(found.toList(), title)
    }

    /** يلغي بصمت دون استدعاء done */
    fun cancel() {
        if (finished) return
        finished = true
        ui.removeCallbacks(poll)
        try { (holder.parent as? ViewGroup)?.removeView(holder); wv.stopLoading(); wv.destroy() } catch (e: Exception) {}
    }

    companion object {
        /**
         * Desktop browser user agent, applied in start() only for the three listed hosts.
         */
        const val DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

        // سكربت يشغّل الفيديو ويجمع روابط الوسائط وعنوان الصفحة من الـ DOM في نص JSON واحد
        val JS = """
            (function(){
            document.querySelectorAll('video').forEach(function(v){try{v.muted=true;v.play()}catch(e){}});
            var b=document.querySelector('[aria-label="Play"]');if(b)try{b.click()}catch(e){}
            var o=[];
            function un(s){return s.replace(/\\u0026/g,'&').replace(/\\u002F/g,'/').replace(/\\\//g,'/').replace(/&amp;/g,'&')}
            document.querySelectorAll('video,audio,source').forEach(function(e){var s=e.currentSrc||e.src;if(s&&s.indexOf('http')==0)o.push(s)});
            document.querySelectorAll('meta[property="og:video"],meta[property="og:video:secure_url"]').forEach(function(m){if(m.content)o.push(m.content)});
            var r1=/"(?:video_url|playable_url|playable_url_quality_hd|browser_native_hd_url|browser_native_sd_url|contentUrl|playAddr|downloadAddr|download_url|hd_src|sd_src)"\s*:\s*"(https?:[^"]+)"/g;
            var r2=/"video_versions"\s*:\s*\[(.*?)\]/g;
            var r3=/"url"\s*:\s*"(https?:[^"]+)"/g;
            document.querySelectorAll('script').forEach(function(s){var t=s.textContent||'';if(t.length<200||t.length>6000000)return;var m;
             r1.lastIndex=0;while((m=r1.exec(t)))o.push(un(m[1]));
             var dm=/"video_dash_manifest"\s*:\s*("(?:[^"\\]|\\.)*")/.exec(t);
             if(dm){try{var x2=JSON.parse(dm[1]);var rb=/<BaseURL>([^<]+)<\/BaseURL>/g,q;while((q=rb.exec(x2)))o.push(un(q[1]))}catch(e){}}
             r2.lastIndex=0;while((m=r2.exec(t))){var x;r3.lastIndex=0;while((x=r3.exec(m[1])))o.push(un(x[1]))}});
            return JSON.stringify([document.title,o.filter(function(u){return !/\.(jpg|jpeg|png|webp|gif)(\?|$)/i.test(u)})])})()
        """.trimIndent()
    }
}
