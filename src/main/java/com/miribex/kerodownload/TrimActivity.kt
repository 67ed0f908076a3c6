/*
 * Lets the user pick a start and end time within a media item and then queue a download of only
 * that span. onCreate reads the title, URLs, kind, duration and preview sources from the intent,
 * builds the whole view tree in code, and then starts a MediaPlayer on the preview source, plus a
 * second player when a separate audio track is given. Handle drags, nudge buttons and playback all
 * go through startMs/endMs and seekLive, which keeps one seek in flight and replays only the
 * latest queued request. After the player is prepared, the range is set up and ruler thumbnails
 * load on a background thread; if preparation fails, fail still sets up a range so the nudges and
 * download keep working. download passes the range to Chooser.enqueueTrim and closes the screen.
 */
package com.miribex.kerodownload

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

/** صفحة قص واقعي: رندار وقت ↔ الموقع الفعلي وصورة/صوت الجزء، تحريك كل طرف بثانية، زر وقف، ثم تحميل الجزء. */
@Suppress("DEPRECATION")
class TrimActivity : Activity() {

    private var title = ""
    private var thumb: String? = null
    private var referer = ""
    private lateinit var opt: Chooser.Opt
    /**
     * Starts from the intent extra, is replaced by the player's duration when that is positive,
     * and is set to 600,000 by fail when still not positive; while it is zero or less, initRange
     * and the nudge buttons do nothing.
     */
    private var durMs = 0L
    private var pvUrl: String? = null   // مصدر المعاينة
    private var paUrl: String? = null   // مسار صوت منفصل للمعاينة (إن وُجد)

    private val BG = Color.parseColor("#0B1024")
    private val CARD = Color.parseColor("#1A2040")
    private val ORANGE = Color.parseColor("#FF9A1F")
    private val SUB = Color.parseColor("#9AA3C7")

    private lateinit var videoBox: FrameLayout
    private lateinit var surface: SurfaceView
    private lateinit var playBtn: TextView
    private lateinit var bar: RangeBar
    private lateinit var tvStart: TextView
    private lateinit var tvEnd: TextView
    private lateinit var tvLen: TextView
    private lateinit var status: TextView
    private lateinit var dlBtn: TextView
    private lateinit var spin: ProgressBar
    /**
     * mp is the position reference for the preview; amp only follows its seeks, start and pause,
     * and only while aReady is true.
     */
    private var mp: MediaPlayer? = null
    private var amp: MediaPlayer? = null  // صوت منفصل للمعاينة
    /**
     * Set true only by amp's prepared listener and false by its error listener; every seek or
     * start on amp is guarded by it.
     */
    private var aReady = false
    /**
     * -1 means no seek is queued; while a seek is in flight, seekLive overwrites this with the
     * newest target. pendingPrecise stays true once any queued request asked for precision, so a
     * handle release is not downgraded by a later fast request.
     */
    private var pendingSeek = -1L
    private var pendingPrecise = false
    /**
     * Becomes true only in onPrepared; until then seekLive returns at once and taps on the video
     * box are ignored.
     */
    private var ready = false
    private val ui = Handler(Looper.getMainLooper())

    /**
     * The selected range in ms, written by the handle callbacks, the nudges and the range setup,
     * and read by playback, the labels and download.
     */
    private var startMs = 0L
    private var endMs = 0L
    private var exactCut = false   // قص دقيق: إعادة ضغط لبداية مضبوطة (أبطأ)
    /**
     * Controls whether the tick loop keeps rescheduling itself and whether range edits pause the
     * preview first.
     */
    private var playing = false

    /**
     * Truncates to whole pixels, e.g. a density of 2.75 gives dp(14) = 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * For the "audio" kind, the surface is hidden behind a note glyph, thumbnails and the
     * exact-cut option are skipped, and exact cutting is forced off at download.
     */
    private fun isAudio() = opt.kind == "audio"

    /**
     * opt must exist before buildUi, which calls isAudio and reads opt.urls, and the views must
     * exist before startPlayer, whose callbacks touch spin, status, playBtn and bar.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        title = intent.getStringExtra("title") ?: "video"
        thumb = intent.getStringExtra("thumb")
        referer = intent.getStringExtra("referer") ?: ""
        opt = Chooser.Opt(
            intent.getStringExtra("label") ?: "",
            intent.getStringArrayListExtra("urls") ?: ArrayList(),
            intent.getStringExtra("ext") ?: "mp4",
            intent.getStringExtra("kind") ?: "video"
        )
        durMs = intent.getLongExtra("durMs", 0L)
        pvUrl = intent.getStringExtra("pv")
        paUrl = intent.getStringExtra("pa")
        window.statusBarColor = BG
        window.navigationBarColor = BG
        buildUi()
        startPlayer()
    }

    /**
     * Filled pills get a gradient with rounder corners and dark text; others get a flat card
     * colour; the click lambda runs on every tap.
     */
    private fun pill(label: String, filled: Boolean, click: () -> Unit) = TextView(this).apply {
        text = label; gravity = Gravity.CENTER; textSize = 15f
        setTypeface(null, Typeface.BOLD)
        setTextColor(if (filled) Color.parseColor("#2A1A00") else Color.WHITE)
        background = if (filled)
            GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.parseColor("#FFB020"), ORANGE))
                .apply { cornerRadius = dp(26).toFloat() }
        else GradientDrawable().apply { setColor(CARD); cornerRadius = dp(14).toFloat() }
        setOnClickListener { click() }
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(BG); setPadding(dp(14), dp(10), dp(14), dp(14))
        }
        val top = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(TextView(this).apply {
            text = "✂ تحميل جزء من الفيديو"; setTextColor(Color.WHITE); textSize = 18f; setTypeface(null, Typeface.BOLD)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(pill("إغلاق", false) { finish() }.apply { setPadding(dp(16), dp(8), dp(16), dp(8)); textSize = 13f })
        root.addView(top)
        root.addView(TextView(this).apply { text = title.take(70); setTextColor(SUB); textSize = 12f; maxLines = 1; setPadding(0,dp(4),0,dp(8)) })

        // مشغّل الجزء (يُعرض تلقائياً، يتحرك مع القص)
        videoBox = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK); clipToOutline = true
            background = GradientDrawable().apply { setColor(Color.BLACK); cornerRadius = dp(14).toFloat() }
        }
        surface = SurfaceView(this)
        videoBox.addView(surface, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        if (isAudio()) {
            surface.visibility = View.INVISIBLE
            videoBox.addView(TextView(this).apply { text = "♪"; textSize = 80f; setTextColor(ORANGE); gravity = Gravity.CENTER },
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        spin = ProgressBar(this)
        videoBox.addView(spin, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER))
        // زر وقف/تشغيل كبير في الوسط (يظهر بعد التحميل)
        playBtn = TextView(this).apply {
            text = "▶"; textSize = 26f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            visibility = View.GONE
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.argb(150, 0, 0, 0)) }
            setOnClickListener { togglePlay() }
        }
        videoBox.addView(playBtn, FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER))
        // The round button itself toggles without checking ready, but it only becomes visible in
        // onPrepared.
        videoBox.setOnClickListener { if (ready) togglePlay() }   // نقرة على الفيديو = تشغيل/إيقاف
        root.addView(videoBox, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        status = TextView(this).apply { text = "جاري تحميل المعاينة..."; setTextColor(SUB); textSize = 12f; gravity = Gravity.CENTER; setPadding(0,dp(6),0,dp(2)) }
        root.addView(status)

        // الرندار (مع صور مصغّرة على المسطرة)
        bar = RangeBar(this)
        // onHandle stores the moved end and seeks the preview to it, quickly while dragging and
        // precisely on release; onSeek moves the preview without changing the range.
        bar.listener = object: RangeBar.Listener {
            override fun onHandle(isStart: Boolean, ms: Long, dragging: Boolean) {
                if (isStart) startMs = ms else endMs = ms
                // Pausing first stops the tick loop, so it cannot auto-pause against an endMs that
                // just changed.
                if (playing) pausePlay()
                // أثناء السحب: بحث سريع (كي يمرّ سلس) — عند رفع الإصبع: بحث مضبوط بالثانية
                seekLive(ms, !dragging)
                refreshLabels()
            }
            override fun onSeek(ms: Long) { seekLive(ms) }
        }
        root.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, dp(72)).apply { topMargin = dp(4) })

        // أزمنة البداية/المدة/النهاية
        val times = LinearLayout(this).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR; setPadding(dp(16), 0, dp(16), 0) }
        tvStart = TextView(this).apply { setTextColor(Color.WHITE); textSize = 14f; setTypeface(null, Typeface.BOLD) }
        tvLen = TextView(this).apply { setTextColor(ORANGE); textSize = 15f; gravity = Gravity.CENTER; setTypeface(null, Typeface.BOLD) }
        tvEnd = TextView(this).apply { setTextColor(Color.WHITE); textSize = 14f; gravity = Gravity.END; setTypeface(null, Typeface.BOLD) }
        times.addView(tvStart, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        times.addView(tvLen, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.4f))
        times.addView(tvEnd, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        root.addView(times)

        // تحريك كل طرف بثانية (تكبير الدقة)
        val nudge = LinearLayout(this).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }
        // Each button shifts its end by one second through moveStart/moveEnd, which seek
        // precisely.
        nudge.addView(grp("بداية القص", { moveStart(-1000) }, { moveStart(1000) }), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        nudge.addView(grp("نهاية القص", { moveEnd(-1000) }, { moveEnd(1000) }), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        root.addView(nudge, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })

        // زر التحميل
        dlBtn = pill("تحميل الجزء", true) { download() }
        root.addView(dlBtn, LinearLayout.LayoutParams(MATCH_PARENT, dp(54)).apply { topMargin = dp(12) })
        // ملاحظة عن المعاينة والقص + خيار قص دقيق
        val previewBadge = opt.urls.size > 1 && pvUrl == null
        val note = if (previewBadge) "المعاينة بدون صوت، لكن الملف النهائي بيكون فيه الصوت. القص من غير إعادة ضغط، فممكن يبدأ قبل الوقت بثانية أو اتنين."
                   else "القص من غير إعادة ضغط، فممكن يبدأ قبل الوقت المحدد بثانية أو اتنين."
        val sub = TextView(this).apply {
            text = note
            setTextColor(SUB); textSize = 11f; gravity = Gravity.CENTER; setPadding(0, dp(6), 0, 0)
        }
        if (!isAudio()) {
            // Created with an empty action because the real handler, set next, needs a reference
            // to exactBtn itself to change its text.
            val exactBtn = pill("◻  قص دقيق (بإعادة ضغط، أبطأ)", false) {}
            exactBtn.textSize = 13f
            exactBtn.setOnClickListener {
                exactCut = !exactCut
                exactBtn.text = if (exactCut) "☑  قص دقيق (بإعادة ضغط، أبطأ)" else "◻  قص دقيق (بإعادة ضغط، أبطأ)"
                exactBtn.setTextColor(if (exactCut) ORANGE else Color.WHITE)
                // Unticking restores whichever note was picked above.
                sub.text = if (exactCut) "هيبدأ القص بالظبط عند الثانية المحددة، لكن التحويل بياخد وقت أكتر وبيسخّن الموبايل شوية."
                           else note
            }
            root.addView(exactBtn, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)).apply { topMargin = dp(8) })
        }
        root.addView(sub)
        setContentView(root)

        // surfaceReady lets whichever comes second attach the display: surfaceCreated attaches it
        // if mp already exists, and onPrepared attaches it if the surface already exists.
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(h: SurfaceHolder) { surfaceReady = true; mp?.setDisplay(h) }
            override fun surfaceDestroyed(h: SurfaceHolder) { surfaceReady = false; try { mp?.setDisplay(null) } catch (e: Exception) {} }
            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) {}
        })
    }
    /**
     * Builds a labelled column with a minus and a plus button side by side.
     */
    private fun grp(label: String, minus: () -> Unit, plus: () -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        addView(TextView(this@TrimActivity).apply { text = label; setTextColor(SUB); textSize = 11f; gravity = Gravity.CENTER })
        addView(LinearLayout(this@TrimActivity).apply {
            gravity = Gravity.CENTER
            addView(nudge("−1ث", minus), LinearLayout.LayoutParams(dp(58), dp(40)).apply { marginEnd = dp(6) })
            addView(nudge("+1ث", plus), LinearLayout.LayoutParams(dp(58), dp(40)))
        })
    }
    private fun nudge(label: String, click: () -> Unit) = pill(label, false) { click() }.also { it.textSize = 13f }

    // ─── مشغّل (فيديو + صوت منفصل إن وُجد) ─────────────────────────────
    private fun startPlayer() {
        // صوت منفصل للمعاينة: مسار paUrl
        val audioUrl = paUrl

        // The preview source is pvUrl if given, else the first download URL; with neither, the
        // screen goes straight to fail.
        val url = pvUrl ?: opt.urls.firstOrNull()
        if (url == null) { fail(); return }
        mp = MediaPlayer()
        // The same headers serve both players; Referer is added only when the value starts with
        // "http".
        val headers = HashMap<String, String>().apply {
            put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0")
            if (referer.startsWith("http")) put("Referer", referer)
        }
        try {
            mp!!.setDataSource(this, Uri.parse(url), headers)
            mp!!.setOnPreparedListener { onPrepared(it) }
            mp!!.setOnErrorListener { _, _, _ -> fail(); true }
            // Clears seeking, then replays the newest queued target, so a quick drag ends on the
            // last requested frame.
            mp!!.setOnSeekCompleteListener { seeking = false
                // شغّل آخر طلب بحث فاتني (كنت بسحب وأنا لسه القديم مخلّص)
                val p = pendingSeek
                if (p >= 0) { pendingSeek = -1; val pr = pendingPrecise; pendingPrecise = false; seekLive(p, pr) } }
            mp!!.setOnVideoSizeChangedListener { _, w, h -> fitVideo(w, h) }
            // When the media ends, this resets the play button without touching the range.
            mp!!.setOnCompletionListener { playing = false; playBtn.text = "▶"; playBtn.visibility = View.VISIBLE }
            mp!!.prepareAsync()

            // مصدر صوت منفصل يتشغّل معه
            if (audioUrl != null) {
                amp = MediaPlayer()
                try {
                    amp!!.setDataSource(this, Uri.parse(audioUrl), headers)
                    amp!!.setOnPreparedListener { aReady = true }
                    amp!!.setOnErrorListener { _, _, _ -> aReady = false; true }
                    amp!!.prepareAsync()
                } catch (e: Exception) { /* نكمل بدون صوت */ }
            }
        } catch (e: Exception) { fail() }
    }

    /**
     * Posted to the main looper so it can touch views whether it is called from a player callback
     * or from startPlayer's catch.
     */
    private fun fail() {
        ui.post {
            spin.visibility = View.GONE
            status.text = "تعذر تشغيل المعاينة. تقدر تحدد الوقت بالأزرار وتحمّل الجزء برضه."
            // When the preview fails before it is prepared, the range is set up from the duration
            // that came with the intent, or from an assumed 600,000 ms (10 min) when none came.
            // This lets the nudge buttons and download still work.
            if (durMs <= 0) { durMs = 600_000; initRange() }   // مدة تقديرية يقدر يحدد منها
            else if (!ready) initRange()
        }
    }
    /**
     * A positive player duration replaces the intent value, and the range is reset to the first
     * minute.
     */
    private fun onPrepared(p: MediaPlayer) {
        ready = true
        if (surfaceReady) p.setDisplay(surface.holder)
        val d = p.duration.toLong()
        if (d > 0) durMs = d
        spin.visibility = View.GONE; playBtn.visibility = View.VISIBLE
        status.text = "اسحب الإمساكات البرتقالي لتحديد البداية والنهاية، والمعاينة بتتحرك معاك."
        initRange()
        // Seeks to 0 so a first frame shows before any playback.
        seekLive(0L)   // إطار أولي
        if (!isAudio()) loadThumbs()   // صور مصغّرة على المسطرة بالخلفية
    }
    /**
     * Sets the range to the first min(durMs, 60,000) ms, e.g. 45,000 gives 0–45,000 and 300,000
     * gives 0–60,000.
     */
    private fun initRange() {
        if (durMs <= 0) return
        startMs = 0; endMs = minOf(durMs, 60_000L)
        bar.setRange(durMs, startMs, endMs)
        refreshLabels()
    }
    private var surfaceReady = false
    /**
     * Letterboxes the surface inside the box: for a 1080x600 box and a 1920x1080 video, s =
     * min(0.5625, 0.556) ≈ 0.556, giving about 1066x600 centred. It is posted so the box has been
     * measured.
     */
    private fun fitVideo(w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        videoBox.post {
            val W = videoBox.width; val H = videoBox.height
            if (W <= 0 || H <= 0) return@post
            val s = minOf(W / w.toFloat(), H / h.toFloat())
            surface.layoutParams = FrameLayout.LayoutParams((w * s).toInt(), (h * s).toInt(), Gravity.CENTER)
        }
    }

    // بحث المشغّل + المقطع الصوتي المنفصل. precise => إطار دقيق (بطيء) للضبط.
    private var seeking = false
    /**
     * Returns at once without a player or before it is prepared, so early bar events are dropped
     * rather than queued.
     */
    private fun seekLive(ms: Long, precise: Boolean = false) {
        val p = mp ?: return
        if (!ready) return
        if (seeking) { pendingSeek = ms; if (precise) pendingPrecise = true; return }   // الأخير بس هو اللي ينفذ
        seeking = true
        try {
            // On API 26+, a precise seek targets the closest frame and a fast one the closest sync
            // frame, which decodes less; older APIs take a plain Int seek.
            if (Build.VERSION.SDK_INT >= 26)
                p.seekTo(ms, if (precise) MediaPlayer.SEEK_CLOSEST else MediaPlayer.SEEK_CLOSEST_SYNC)
            else p.seekTo(ms.toInt())
        } catch (e: Exception) { seeking = false }
        // The audio seek is not tracked by the seeking flag, and its target is truncated to Int.
        if (aReady) try { amp?.seekTo(ms.toInt()) } catch (e: Exception) {}
    }
    private fun togglePlay() { if (playing) pausePlay() else startPlay() }
    /**
     * Restarts from startMs when the position is outside [startMs, endMs − 200): with a range of
     * 10,000–20,000 and the position at 19,850, playback jumps back to 10,000, so it does not stop
     * right after starting.
     */
    private fun startPlay() {
        val p = mp ?: return
        try {
            val cur = p.currentPosition.toLong()
            if (cur < startMs || cur >= endMs - 200) {
                if (Build.VERSION.SDK_INT >= 26) p.seekTo(startMs, MediaPlayer.SEEK_CLOSEST) else p.seekTo(startMs.toInt())
            }
            p.start()
            // The audio is aligned to the video's position after the video starts, not to startMs.
            if (aReady) { try { amp?.seekTo(p.currentPosition); amp?.start() } catch (e: Exception) {} }
            playing = true; playBtn.text = "❚❚"; playBtn.alpha = 0.55f
            ui.post(tick)
        } catch (e: Exception) {}
    }
    private fun pausePlay() {
        try { mp?.pause() } catch (e: Exception) {}
        try { amp?.pause() } catch (e: Exception) {}
        playing = false; playBtn.text = "▶"; playBtn.alpha = 1f
        bar.posMs = -1; bar.invalidate()
    }
    /**
     * While playing, this pushes the position to the bar every 80 ms; at or past endMs it pauses
     * and seeks back to startMs, so each play covers the range once.
     */
    private val tick = object : Runnable {
        override fun run() {
            val p = mp ?: return
            if (!playing) return
            val pos = try { p.currentPosition.toLong() } catch (e: Exception) { 0L }
            bar.posMs = pos; bar.invalidate()
            if (pos >= endMs) { pausePlay(); seekLive(startMs) } else ui.postDelayed(this, 80)
        }
    }

    /**
     * The length shown here and on the button is endMs − startMs, formatted by fmt.
     */
    private fun refreshLabels() {
        tvStart.text = fmt(startMs); tvEnd.text = fmt(endMs)
        tvLen.text = "المدة " + fmt(endMs - startMs)
        dlBtn.text = "تحميل الجزء (" + fmt(endMs - startMs) + ")"
    }
    /**
     * Reads the bar's stored value back after setStart/setEnd, so the value RangeBar keeps becomes
     * the range; nothing happens until a duration is known.
     */
    private fun moveStart(d: Long) { if (durMs <= 0) return; bar.setStart(startMs + d); startMs = bar.startMs; if (playing) pausePlay(); seekLive(startMs, true); refreshLabels() }
    private fun moveEnd(d: Long) { if (durMs <= 0) return; bar.setEnd(endMs + d); endMs = bar.endMs; if (playing) pausePlay(); seekLive(endMs, true); refreshLabels() }

    /**
     * Whole seconds only: 65,000 gives 1:05 and 3,725,000 gives 1:02:05.
     */
    private fun fmt(ms: Long): String {
        val s = ms / 1000; val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    // صور مصغّرة للمسطرة (8 صور موزعة على المدة)
    private fun loadThumbs() {
        val url = pvUrl ?: opt.urls.firstOrNull() ?: return
        val dur = durMs
        Thread {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(url, hashMapOf("User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0"))
                for (i in 0 until RangeBar.THUMBS) {
                    // The loop stops early once the activity is finishing; each missing frame is
                    // skipped, leaving that slot empty.
                    if (isFinishing) break
                    var f: Bitmap = mmr.getFrameAtTime(1000L * dur * (2 * i + 1) / (2 * RangeBar.THUMBS), MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: continue
                    // تصغير الصورة لتوفير ذاكرة (أكبر بعد ~160px)
                    // The scale factor fits the longer side into 160 px. For example, 1920x1080
                    // gives k ≈ 0.083 and a 160x90 thumbnail. Smaller frames (k ≥ 1) are kept as
                    // they are.
                    val k = 160f / maxOf(f.width, f.height).coerceAtLeast(1)
                    if (k < 1f) f = Bitmap.createScaledBitmap(f, (f.width * k).toInt().coerceAtLeast(1), (f.height * k).toInt().coerceAtLeast(1), true)
                    bar.setThumb(i, f)
                }
            } catch (e: Throwable) {}
            try { mmr.release() } catch (e: Exception) {}
        }.start()
    }

    /**
     * Rejects an empty or inverted range; exact cutting is requested only for non-audio items.
     */
    private fun download() {
        if (endMs <= startMs) { Toast.makeText(this, "وقت النهاية لازم يكون بعد البداية", Toast.LENGTH_SHORT).show(); return }
        Chooser.enqueueTrim(this, title, thumb, referer, opt, startMs, endMs, exactCut && !isAudio())
        finish()
    }

    /**
     * Pausing here stops the tick loop and both players when the screen leaves the foreground.
     */
    override fun onPause() { if (playing) pausePlay(); super.onPause() }
    /**
     * Clears pending ticks and posted fail runnables before releasing both players, so no queued
     * callback touches a released player.
     */
    override fun onDestroy() { playing = false; ui.removeCallbacksAndMessages(null)
        try { mp?.release() } catch (e: Exception) {}
        try { amp?.release() } catch (e: Exception) {}
        mp = null; amp = null; super.onDestroy() }
}
