/*
 * Shows a half-transparent bottom sheet for a shared link and leads the user from that link to a
 * download choice. onCreate takes the first http or https address from the shared text. It then
 * either reads the link as a playlist through Playlists or resolves it through Chooser.resolve,
 * keeping the returned cancel action in cancel. Each screen clears the sheet, draws the handle bar
 * and rebuilds its own views; resolved keeps the resolved title, thumbnail and options so back
 * links can redraw earlier screens, and partMode decides whether the quality screen ends in a
 * direct download or a trim step. The trim form keeps its times in Ref holders shared with the
 * listener classes and with the two top-level helpers at the end.
 */
package com.miribex.kerodownload

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref

/**
 * شاشة نصف شفافة بتظهر لما حد يشارك رابط، وبتعرض خيارات التحميل في شيت تحت.
 */
class ShareActivity : Activity() {

    /**
     * The white bottom panel that every screen clears and refills; it is assigned in onCreate
     * before any screen method runs, so those methods depend on that setup having happened.
     */
    private lateinit var sheet: LinearLayout
    /**
     * Cancel action returned by Chooser.resolve, null until a single-video resolve starts; it is
     * invoked when the backdrop is tapped and again in onDestroy.
     */
    private var cancel: (() -> Unit)? = null
    /**
     * The link taken from the shared text; it is internal, so code outside this class in the
     * module can read it, and it is sent as the referer extra to TrimActivity.
     */
    internal var url = ""
    /**
     * Cleaned title, thumbnail and options from the last resolve, kept so the back links can
     * rebuild the first screen and the type screen.
     */
    private var resolved: Triple<String, String?, List<Chooser.Opt>>? = null

    /**
     * Converts dp to whole pixels, truncating: at a density of 2.75, dp(20) gives 55.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#88000000")))
        // With no shared text there is nothing to download, so the activity closes at once.
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: run { finish(); return }
        url = Regex("https?://\\S+").find(text)?.value ?: run { finish(); return }

        // Storage write permission is requested only below API 29 and notification permission only
        // from API 33, with request codes 2 and 3.
        if (Build.VERSION.SDK_INT < 29)
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)
        if (Build.VERSION.SDK_INT >= 33)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3)

        // Tapping the dimmed area outside the sheet cancels any running resolve and then closes.
        val root = FrameLayout(this).apply { setOnClickListener { cancel?.invoke(); finish() } }
        sheet = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(20), dp(14), dp(20), dp(20))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the top corners are rounded.
                cornerRadii = floatArrayOf(dp(22).toFloat(), dp(22).toFloat(), dp(22).toFloat(), dp(22).toFloat(), 0f, 0f, 0f, 0f)
            }
            // A clickable sheet takes taps on itself, so a tap inside the sheet does not reach the
            // root listener that closes the activity.
            isClickable = true
        }
        root.addView(sheet, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
        val plId = Playlists.listId(url)
        // A link with a playlist id takes the playlist path, and whether its canonical form also
        // contains watch?v= decides if the single-video fallback is offered.
        if (plId != null) playlistLoading(plId, Chooser.canon(url).contains("watch?v="))
        else startSingle()
    }

    private fun startSingle() {
        loading()
        // Chooser.resolve reports back through show, and the value it returns is stored so the
        // work can be cancelled later.
        cancel = Chooser.resolve(this, url) { t, th, opts -> show(t, th, opts) }
    }

    // لينك فيه قايمة تشغيل: نقرأ القايمة الأول، ولو فشلت والرابط فيه فيديو نحمّله لوحده.
    private fun playlistLoading(id: String, hasVideo: Boolean) {
        sheet.removeAllViews(); handle()
        sheet.addView(text("رابط فيه قائمة تشغيل", 20f, "#111111", true))
        sheet.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(24), 0, dp(24))
            addView(ProgressBar(this@ShareActivity), LinearLayout.LayoutParams(dp(28), dp(28)))
            addView(text("  جاري قراءة القائمة...", 15f, "#666666"))
        })
        Thread {
            // Any exception while fetching counts as a failed read, the same as an empty listing.
            val listing = try { Playlists.fetch(id) } catch (_: Exception) { null }
            runOnUiThread {
                // The result can arrive after the user has closed the sheet, in which case nothing
                // is drawn.
                if (isFinishing) return@runOnUiThread
                // A non-empty listing wins; otherwise a link with its own video falls back to the
                // single flow, and only a bare playlist link shows the failure screen.
                if (listing != null && listing.items.isNotEmpty()) playlistChoice(listing, hasVideo)
                else if (hasVideo) startSingle()
                else playlistFailed()
            }
        }.start()
    }

    private fun playlistFailed() {
        sheet.removeAllViews(); handle()
        sheet.addView(text("ماقدرتش أقرا القائمة دي (ممكن تكون خاصة أو فاضية).", 15f, "#444444")
            .apply { setPadding(0, dp(20), 0, dp(14)) })
        sheet.addView(button("إغلاق") { finish() })
    }

    private fun playlistChoice(l: Playlists.Listing, hasVideo: Boolean) {
        sheet.removeAllViews(); handle()
        sheet.addView(text(l.name.take(60), 18f, "#111111", true))
        val n = l.items.size
        // When the listing is truncated, the count is worded as the first n videos rather than the
        // whole list.
        sheet.addView(text(if (l.truncated) "أول $n فيديو من القائمة" else "$n فيديو في القائمة", 13f, "#888888")
            .apply { setPadding(0, dp(4), 0, dp(6)) })
        sheet.addView(button("القائمة كاملة: فيديو حتى 720p") { playlistRun(l, "720") })
        sheet.addView(button("القائمة كاملة: أعلى جودة") { playlistRun(l, "max") })
        sheet.addView(button("القائمة كاملة: صوت فقط") { playlistRun(l, "audio") })
        // The single-video choice is offered only when the link names a video too.
        if (hasVideo) sheet.addView(button("الفيديو ده بس") { startSingle() })
    }

    private fun playlistRun(l: Playlists.Listing, mode: String) {
        sheet.removeAllViews(); handle()
        sheet.addView(text("تحميل القائمة", 20f, "#111111", true))
        // Starts at 0 of the item count; this view is handed to the status callback below.
        val status = text("جاري تجهيز 0/${l.items.size}...", 15f, "#666666")
            .apply { setPadding(0, dp(18), 0, dp(6)) }
        sheet.addView(status)
        sheet.addView(text("التحميل بيبدأ لكل فيديو أول ما يتجهز، وتقدر تقفل الشاشة دي وتتابع من تبويب التحميلات.", 12f, "#999999"))
        sheet.addView(button("إغلاق") { finish() })
        // The queueing call gets the application context, while the status callback gets this
        // activity and the status view.
        val appCtx = applicationContext
        Thread {
            // Queueing runs off the UI thread, and the close button above can finish the activity
            // while it is still running.
            Playlists.queueAll(appCtx, l.items, mode, PlaylistStatusCallback(this, status))
        }.start()
    }

    /**
     * Builds a start-aligned TextView with the given size in sp and hex colour, bold only when
     * asked.
     */
    private fun text(s: String, sp: Float, color: String, bold: Boolean = false) =
        TextView(this).apply {
            text = s; textSize = sp; setTextColor(Color.parseColor(color))
            gravity = Gravity.START
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /**
     * Draws the grey 40 by 5 dp drag bar centred at the top; every screen calls it right after
     * removeAllViews, so the bar stays the first child.
     */
    private fun handle() = View(this).also { v ->
        v.background = GradientDrawable().apply {
            setColor(Color.parseColor("#DDDDDD")); cornerRadius = dp(3).toFloat()
        }
        sheet.addView(v, LinearLayout.LayoutParams(dp(40), dp(5)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(14)
        })
    }

    /**
     * Placeholder shown while Chooser.resolve works; show replaces it when results arrive.
     */
    private fun loading() {
        sheet.removeAllViews(); handle()
        sheet.addView(text("تنزيل", 20f, "#111111", true))
        sheet.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(24), 0, dp(24))
            addView(ProgressBar(this@ShareActivity), LinearLayout.LayoutParams(dp(28), dp(28)))
            addView(text("  جاري تجهيز الفيديو...", 15f, "#666666"))
        })
    }

    /**
     * Set by the first screen's buttons before showTypes runs and read in qualities: true sends
     * the chosen quality to QualityConfirm, false to QualityEnqueue.
     */
    private var partMode = false

    /**
     * First choice screen for a resolved video; saving the cleaned title, thumb and opts in
     * resolved is what lets later back links rebuild this screen.
     */
    private fun show(title: String, thumb: String?, opts: List<Chooser.Opt>) {
        val name = Chooser.clean(title)
        resolved = Triple(name, thumb, opts)
        sheet.removeAllViews(); handle()
        sheet.addView(text("تنزيل", 20f, "#111111", true))

        // No options means the link could not be read, so the user can copy it or hand it to
        // MainActivity instead.
        if (opts.isEmpty()) {
            sheet.addView(text("ماقدرتش ألقط الفيديو من الرابط ده تلقائي.", 15f, "#444444")
                .apply { setPadding(0, dp(20), 0, dp(14)) })
            val copy = button("نسخ الرابط للإبلاغ") {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("link", url))
                Toast.makeText(this, "اتنسخ الرابط، ابعته للمطور", Toast.LENGTH_SHORT).show()
            }
            styleSecondary(copy)
            sheet.addView(copy)
            sheet.addView(button("افتح في التطبيق") {
                // MainActivity receives the link as a plain-text send with the browse extra set
                // and NEW_TASK added, and this sheet then closes.
                startActivity(Intent(this, MainActivity::class.java)
                    .setAction(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, url)
                    .putExtra("browse", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            })
            return
        }

        // The name from Chooser.nameFor is passed on to every later screen; only its first 70
        // characters are shown.
        val fileName = Chooser.nameFor(name, url)
        sheet.addView(text(fileName.take(70), 13f, "#888888").apply {
            setPadding(0, dp(4), 0, dp(6)) })

        // Both download buttons lead to the same type screen, and only partMode differs between
        // them.
        sheet.addView(button("تحميل مباشر") { partMode = false; showTypes(fileName, thumb, opts) })

        val trOutline = button("✂ تحميل جزء من الفيديو") { partMode = true; showTypes(fileName, thumb, opts) }
        styleSecondary(trOutline)
        sheet.addView(trOutline)

        // The audio-only shortcut appears only when at least one option is audio; it opens the
        // quality list with the audioItems list and no back-to-types link.
        if (opts.any { it.kind == "audio" }) {
            val a = button("♪ صوت فقط (MP3 / M4A)") { partMode = false; qualities(fileName, thumb, "صوت فقط", audioItems(opts), back = false, all = opts) }
            styleSecondary(a)
            sheet.addView(a)
        }
    }

    // خيارات الصوت: MP3 بمعدلين من أعلى m4a (أو أول صوت)، وبعدها ملفات الصوت الأصلية.
    private fun audioItems(opts: List<Chooser.Opt>): List<Chooser.Opt> {
        // Existing mp3 entries are left out, so the only MP3 choices are the two built below.
        val audio = opts.filter { it.kind == "audio" && it.ext != "mp3" }
        // The m4a with the highest kbps in its label becomes the source, and a label without a
        // number counts as 0; with no m4a, the first audio option is used. For m4a 48kbps, m4a
        // 128kbps and a webm, the 128kbps m4a is picked.
        val src = audio.filter { it.ext == "m4a" }
            .maxByOrNull { Regex("(\\d+)kbps").find(it.label)?.groupValues?.get(1)?.toIntOrNull() ?: 0 }
            ?: audio.firstOrNull()
        val list = mutableListOf<Chooser.Opt>()
        if (src != null) {
            // Two MP3 entries, 192 first and marked as recommended, both point at the source URLs
            // with ext mp3.
            for (k in listOf(192, 128)) {
                list += Chooser.Opt("MP3 • $k kbps" + if (k == 192) "  (موصى به)" else "",
                    src.urls, "mp3", "audio")
            }
        }
        // Every non-mp3 audio option follows as its original file, so the example above yields
        // five entries in all.
        for (a in audio) {
            list += Chooser.Opt("${a.label} (الملف الأصلي)", a.urls, a.ext, "audio")
        }
        return list
    }

    /**
     * Replaces the button's orange gradient with a white fill and a 2 dp orange outline.
     */
    private fun styleSecondary(v: TextView) {
        v.setTextColor(Color.parseColor("#FF8A00"))
        v.background = GradientDrawable().apply {
            setColor(Color.WHITE); setStroke(dp(2), Color.parseColor("#FF9A1F"))
            cornerRadius = dp(28).toFloat()
        }
    }

    /**
     * With both video and audio options the user picks a type first; with only one kind present,
     * the screen goes straight to that kind's quality list.
     */
    private fun showTypes(name: String, thumb: String?, opts: List<Chooser.Opt>) {
        sheet.removeAllViews(); handle()
        sheet.addView(text(if (partMode) "✂ تحميل جزء" else "تنزيل", 20f, "#111111", true))
        sheet.addView(text(name.take(70), 13f, "#888888").apply { setPadding(0, dp(4), 0, dp(6)) })

        val vids = opts.filter { it.kind == "video" }
        val auds = opts.filter { it.kind == "audio" }

        if (vids.isNotEmpty() && auds.isNotEmpty()) {
            val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            // Each row opens qualities with back true, so the back link on that list returns here.
            fun row(label: String, sub: String, items: List<Chooser.Opt>) {
                val r = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(4), dp(14), dp(4), dp(14))
                    isClickable = true
                    setOnClickListener { qualities(name, thumb, label, items, back = true, all = opts) }
                }
                r.addView(text(label, 17f, "#222222", true))
                r.addView(text(sub, 12f, "#999999"))
                list.addView(r)
            }
            row("فيديو MP4", "${vids.size} جودة • بصوت", vids)
            // The audio row uses audioItems, so it lists the built MP3 entries ahead of the
            // original files.
            row("صوت فقط", "MP3 أو M4A", audioItems(opts))
            sheet.addView(list)
            sheet.addView(text("رجوع", 14f, "#888888").apply {
                gravity = Gravity.CENTER; setPadding(0, dp(14), 0, 0)
                // Back rebuilds the first screen from resolved and does nothing while resolved is
                // null.
                setOnClickListener { resolved?.let { show(it.first, it.second, it.third) } }
            })
        } else {
            // Here at most one kind is present; if neither is, the empty audio list is shown under
            // the audio heading.
            qualities(name, thumb, if (vids.isNotEmpty()) "فيديو" else "صوت",
                if (vids.isNotEmpty()) vids else auds, back = false, all = opts)
        }
    }

    /**
     * Radio-style list with one row and dot per option; the current choice is held in sel.
     */
    private fun qualities(name: String, thumb: String?, head: String, items: List<Chooser.Opt>,
                          back: Boolean = true, all: List<Chooser.Opt> = emptyList()) {
        sheet.removeAllViews(); handle()
        sheet.addView(text("$head - اختار الجودة", 18f, "#111111", true))

        // sel starts on the first item, or null for an empty list; as a Ref it lets the row
        // listeners and the confirm or enqueue action share the same current choice.
        val sel = Ref.ObjectRef<Chooser.Opt?>().apply { element = items.firstOrNull() }
        val dots = mutableListOf<Pair<Chooser.Opt, TextView>>()
        // Comparison is by identity, so only the row holding the selected object shows the filled
        // orange dot.
        fun refresh() = dots.forEach { (o, d) ->
            d.text = if (o === sel.element) "●" else "○"
            d.setTextColor(Color.parseColor(if (o === sel.element) "#FF9A1F" else "#999999"))
        }

        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        items.forEach { o ->
            val dot = TextView(this).apply { textSize = 22f }
            dots += o to dot
            list.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(12), 0, dp(12))
                isClickable = true
                setOnClickListener { sel.element = o; refresh() }
                addView(text(o.label, 15f, "#222222"), LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(dot)
            })
        }
        // Sets the initial dot states once all rows exist.
        refresh()

        val scroll = ScrollView(this).apply { addView(list) }
        sheet.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        if (partMode) {
            sheet.addView(button("التالي: اختيار الجزء", QualityConfirm(sel, this, name, thumb ?: "", head, items, back, all)))
        } else {
            // The page URL is sent as the referer.
            sheet.addView(button("تنزيل", QualityEnqueue(sel, this, name, thumb ?: "")))
        }
        sheet.addView(text("رجوع", 14f, "#888888").apply {
            gravity = Gravity.CENTER; setPadding(0, dp(14), 0, 0)
            setOnClickListener {
                // With back true this returns to the type screen, otherwise to the first screen;
                // both are rebuilt from resolved.
                resolved?.let { r -> if (back) showTypes(name, thumb, r.third) else show(r.first, r.second, r.third) }
            }
        })
        // لو القائمة أطول من 45% من الشاشة نثبّت ارتفاعها عند الحد ده
        scroll.post {
            // The check runs after layout so the measured height is known: with heightPixels 2000,
            // a list taller than 900 px is fixed at 900 and scrolls.
            if (scroll.height > resources.displayMetrics.heightPixels * 0.45) {
                scroll.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (resources.displayMetrics.heightPixels * 0.45).toInt())
            }
        }
    }

    /**
     * Formats milliseconds as m:ss, or as h:mm:ss from one hour on, dropping anything below a
     * second: 65400 gives 1:05 and 3723000 gives 1:02:03.
     */
    internal fun fmtT(ms: Long): String {
        val s = ms / 1000
        val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    internal fun parseT(t: String): Long? {
        // A dot or the Arabic decimal separator is accepted in place of a colon. One to three
        // parts are read as h:m:s from the right, so "1:02:03" gives 3723000 and "90" gives 90000.
        // A part that is not a number returns null, and trimFormReadFields then keeps the previous value.
        val parts = t.trim().replace('.', ':').replace('٫', ':').split(":")
        // More than three parts, as in 1:2:3:4, is rejected.
        if (parts.isEmpty() || parts.size > 3) return null
        var s = 0L
        // Each part multiplies the running total by 60 before adding: for "2:30", s goes from 2 to
        // 150, giving 150000.
        for (p in parts) s = s * 60 + (p.trim().toLongOrNull() ?: return null)
        return s * 1000
    }

    // رابط معاينة لشاشة القص: للصوت أول رابط، وللفيديو أقل جودة (240p أو أكتر) بملف واحد،
    // وإلا أقل جودة mp4 بملفين فيديو وصوت.
    internal fun trimScreen(name: String, thumb: String?, o: Chooser.Opt,
                            head: String, items: List<Chooser.Opt>,
                            back: Boolean, all: List<Chooser.Opt>) {
        // pv and pa stay null when no preview source fits.
        var pv: String? = null
        var pa: String? = null
        if (o.kind == "audio") {
            pv = o.urls.firstOrNull()
        } else {
            // Candidates are video options from the full list that have at least one URL, leaving
            // out ts and m3u8 playlists.
            val clean = all.filter { it.kind == "video" && it.urls.isNotEmpty() &&
                      it.ext != "ts" && !it.urls[0].contains(".m3u8") }
            val progressive = clean.filter { it.urls.size == 1 }
            // Single-URL options at or above 240 are preferred, and unknown resolutions count as
            // 9999, so they pass but lose to any known one; 144p, 360p and 720p single-file
            // options give the 360p URL.
            val normalVideo = progressive.filter { trimScreenRes(it) >= 240 }
            // When no single-file option qualifies, the lowest two-URL mp4 supplies separate video
            // and audio previews.
            normalVideo.minByOrNull { trimScreenRes(it) }?.let { pv = it.urls[0] }
                ?: clean.filter { it.urls.size == 2 && it.ext == "mp4" }
                    .minByOrNull { trimScreenRes(it) }
                    ?.let { pv = it.urls[0]; pa = it.urls[1] }
        }
        // TrimActivity receives the preview URLs plus the chosen option's URLs, ext, kind and
        // label, and this sheet then closes.
        startActivity(Intent(this, TrimActivity::class.java)
            .putExtra("pv", pv).putExtra("pa", pa)
            .putExtra("title", name).putExtra("thumb", thumb).putExtra("referer", url)
            .putExtra("label", o.label)
            .putStringArrayListExtra("urls", ArrayList(o.urls))
            .putExtra("ext", o.ext).putExtra("kind", o.kind))
        finish()
    }

    /**
     * Labels whose resolution reads as 0 or less are ranked as 9999.
     */
    private fun trimScreenRes(o: Chooser.Opt) = Chooser.resOf(o.label).let { if (it <= 0) 9999 else it }

    /**
     * Start and end times live in Ref holders shared with the listener classes, and
     * trimFormRefresh copies them into the fields, seek bars and duration text.
     */
    private fun trimForm(name: String, thumb: String?, o: Chooser.Opt, durMs: Long,
                         head: String, items: List<Chooser.Opt>, back: Boolean,
                         all: List<Chooser.Opt>) {
        sheet.removeAllViews(); handle()
        sheet.addView(text("✂ تحميل جزء فقط", 20f, "#111111", true))
        sheet.addView(text(o.label.take(60), 12f, "#888888").apply {
            setPadding(0, dp(2), 0, dp(8)) })

        // A durMs of 0 or less means the length is unknown, which replaces the seek bars with a
        // typing hint.
        val known = durMs > 0

        val startMs = Ref.LongRef()
        // The end starts at one minute, or at the whole length when that is shorter: durMs 45000
        // gives 45000, and durMs 300000 gives 60000.
        val endMs = Ref.LongRef().apply { element = if (known) minOf(durMs, 60_000L) else 60_000L }

        val duration = text("", 15f, "#222222", true)
        val fStart = field(fmtT(startMs.element)); val fEnd = field(fmtT(endMs.element))
        // These holders are filled only when the length is known, and trimFormRefresh reads them
        // only in that case.
        val seekStart = Ref.ObjectRef<SeekBar>(); val seekEnd = Ref.ObjectRef<SeekBar>()
        // busy is true only while trimFormRefresh writes to the views.
        val busy = Ref.BooleanRef()
        val ruler = if (known) durMs else 86_400_000L   // من غير مدة معروفة: أقصى نهاية 24 ساعة
        val seekListener = TrimSeekListener(busy, seekStart, startMs, endMs, durMs, fStart, this, fEnd, known, seekEnd, duration)

        // Left-to-right keeps start to the left of end inside the RTL sheet.
        val row = LinearLayout(this).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }
        row.addView(labelBox("البداية", fStart,
            TrimStartEarlier(startMs, this, fStart, fEnd, endMs, busy, known, seekStart, seekEnd, duration, durMs),
            TrimStartLater(startMs, endMs, this, fStart, fEnd, busy, known, seekStart, seekEnd, duration, durMs)),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(labelBox("النهاية", fEnd,
            TrimEndEarlier(endMs, startMs, this, fStart, fEnd, busy, known, seekStart, seekEnd, duration, durMs),
            TrimEndLater(endMs, ruler, this, fStart, fEnd, startMs, busy, known, seekStart, seekEnd, duration, durMs)),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        // شريطين منفصلين للبداية والنهاية، كل خطوة فيهم ثانية
        if (known) {
            sheet.addView(text("البداية", 12f, "#999999"))
            // Bar positions are whole seconds, and a length under one second still gets a max of
            // 1.
            val totalSec = Math.max(1, (durMs / 1000).toInt())
            // Both bars share one listener object, which holds both bar refs.
            sheet.addView(SeekBar(this).apply { max = totalSec; layoutDirection = View.LAYOUT_DIRECTION_LTR
                setOnSeekBarChangeListener(seekListener) }.also { seekStart.element = it })
            sheet.addView(text("النهاية", 12f, "#999999"))
            sheet.addView(SeekBar(this).apply { max = totalSec; layoutDirection = View.LAYOUT_DIRECTION_LTR
                setOnSeekBarChangeListener(seekListener) }.also { seekEnd.element = it })
        } else {
            sheet.addView(text("ماقدرتش أعرف مدة الفيديو. اكتب وقت البداية والنهاية بنفسك (دقائق:ثواني).",
                13f, "#B26A00").apply { setPadding(0, 0, 0, dp(6)) })
        }

        sheet.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(8) })
        duration.gravity = Gravity.CENTER; duration.setPadding(0, dp(10), 0, dp(4))
        sheet.addView(duration)
        sheet.addView(text("القص بدون إعادة ضغط، فممكن يبدأ الفيديو قبل الوقت المحدد بثانية أو اثنتين.",
            12f, "#999999").apply { gravity = Gravity.CENTER })

        // First fill of fields, bars and duration from the starting values; fromFields is false,
        // so both fields are written.
        trimFormRefresh(busy, fStart, this, startMs, fEnd, endMs, known, seekStart, seekEnd, duration, durMs, false)

        // TrimConfirm receives the shared start and end holders and both fields.
        sheet.addView(button("تحميل الجزء",
            TrimConfirm(endMs, startMs, this, known, durMs, name, thumb ?: "", o, fStart, fEnd)))
        sheet.addView(text("رجوع", 14f, "#888888").apply {
            gravity = Gravity.CENTER; setPadding(0, dp(14), 0, 0)
            // Back returns to the same quality list with its original arguments.
            setOnClickListener { qualities(name, thumb, head, items, back, all) }
        })
    }

    /**
     * Single-line time entry with a time keyboard, laid out left-to-right so "1:05" reads in order
     * inside the RTL sheet.
     */
    private fun field(s: String) = EditText(this).apply {
        setText(s); textSize = 18f; gravity = Gravity.CENTER
        inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME
        setSingleLine(true)
        layoutDirection = View.LAYOUT_DIRECTION_LTR
    }

    /**
     * A column of label, time field and a minus/plus pair, whose two actions come from the caller.
     */
    private fun labelBox(label: String, field: EditText, onMinus: () -> Unit, onPlus: () -> Unit) =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            addView(text(label, 13f, "#777777").apply { gravity = Gravity.CENTER })
            addView(field)
            val row = LinearLayout(this@ShareActivity).apply {
                gravity = Gravity.CENTER; layoutDirection = View.LAYOUT_DIRECTION_LTR }
            row.addView(smallButton("−") { onMinus() },
                LinearLayout.LayoutParams(dp(56), dp(42)).apply { marginEnd = dp(8) })
            row.addView(smallButton("+") { onPlus() }, LinearLayout.LayoutParams(dp(56), dp(42)))
            addView(row)
        }

    private fun smallButton(s: String, click: () -> Unit) = TextView(this).apply {
        text = s; textSize = 20f; gravity = Gravity.CENTER
        setTextColor(Color.parseColor("#333333"))
        background = GradientDrawable().apply {
            setColor(Color.parseColor("#EEEEF6")); cornerRadius = dp(10).toFloat()
        }
        setOnClickListener { click() }
    }

    /**
     * Full-width 54 dp gradient button with an 18 dp top margin; the params are set on the view
     * itself, so addView without params keeps them.
     */
    private fun button(s: String, click: () -> Unit) = TextView(this).apply {
        text = s; textSize = 17f; setTextColor(Color.parseColor("#2A1A00")); gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD)
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Color.parseColor("#FFB020"), Color.parseColor("#FF9A1F"))).apply {
            cornerRadius = dp(28).toFloat()
        }
        setOnClickListener { click() }
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(54)).apply { topMargin = dp(18) }
    }

    /**
     * Cancels any pending resolve when the activity is destroyed, however it was closed.
     */
    override fun onDestroy() { cancel?.invoke(); super.onDestroy() }
}

// حقول البداية والنهاية في نموذج القص (trimForm) → startMs/endMs. A part that is not a number
// keeps the previous value.
internal fun trimFormReadFields(activity: ShareActivity, fs: EditText, fe: EditText,
                                startMs: Ref.LongRef, endMs: Ref.LongRef) {
    // Each field is parsed on its own, so an unreadable end still lets a readable start apply.
    activity.parseT(fs.text.toString())?.let { startMs.element = it }
    activity.parseT(fe.text.toString())?.let { endMs.element = it }
}

// يكتب الأوقات في الحقول والشريطين ونص المدة.
internal fun trimFormRefresh(busy: Ref.BooleanRef, fs: EditText, activity: ShareActivity, startMs: Ref.LongRef,
                             fe: EditText, endMs: Ref.LongRef, known: Boolean, sbS: Ref.ObjectRef<SeekBar>,
                             sbE: Ref.ObjectRef<SeekBar>, info: TextView, durMs: Long, fromFields: Boolean) {
    // busy stays true across all the view writes below and is cleared only at the end.
    busy.element = true
    // After a field edit the fields are not rewritten, which leaves the text being typed
    // untouched.
    if (!fromFields) { fs.setText(activity.fmtT(startMs.element)); fe.setText(activity.fmtT(endMs.element)) }
    // Bars take whole seconds: a startMs of 65500 sets progress 65.
    if (known) { sbS.element.progress = (startMs.element / 1000).toInt(); sbE.element.progress = (endMs.element / 1000).toInt() }
    // A negative span is shown as 0:00, as for start 45000 and end 30000; with a known length the
    // total is appended, as in 1:00 من 5:00.
    info.text = "المدة: ${activity.fmtT((endMs.element - startMs.element).coerceAtLeast(0L))}" +
        (if (known) "  من  ${activity.fmtT(durMs)}" else "")
    busy.element = false
}
