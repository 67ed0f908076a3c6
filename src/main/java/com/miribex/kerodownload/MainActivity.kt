/*
 * Builds the whole screen in code as three pages stacked in one FrameLayout: a browser, a list of
 * status files and a list of download jobs. showTab switches between them by visibility and
 * repaints the pill tabs. The browser's WebViewClient drops blocked hosts through AdBlock and
 * records the media URLs each page requests into sniffed. download() hands those URLs to Chooser
 * when the typed link is the open page. Any other link goes to Chooser with auto = true and a
 * callback that opens it in the browser. Shared links arrive through handleSend, from both
 * onCreate and onNewIntent. The jobs page redraws itself from Store.jobs once a second, but only
 * while the activity is resumed and that tab is shown.
 */
package com.miribex.kerodownload

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File

/** الشاشة الرئيسية: متصفح بحجب إعلانات، حالات الواتساب، وقائمة التحميلات. */
class MainActivity : Activity() {

    private val BG = Color.parseColor("#0B1024")
    private val CARD = Color.parseColor("#1A2040")
    private val ORANGE = Color.parseColor("#FF9A1F")
    private val SUB = Color.parseColor("#9AA3C7")

    /**
     * Indexed the same way as tabs: 0 is the browser, 1 the status list and 2 the jobs list.
     * showTab depends on this order.
     */
    private lateinit var pages: List<View>
    private lateinit var tabs: List<TextView>
    private lateinit var field: EditText
    private lateinit var web: WebView
    /**
     * The inner LinearLayout of a list page, taken with getChildAt(0) in onCreate. drawStatuses
     * and drawJobs rebuild it from scratch each time.
     */
    private lateinit var statusList: LinearLayout
    private lateinit var jobList: LinearLayout
    /**
     * Kept in 0..2 by showTab. redraw and onBackPressed read it to decide whether to act.
     */
    private var tab = 0
    /**
     * True only between onResume and onPause, so the once-a-second redraw stops while the activity
     * is not in front.
     */
    private var resumed = false
    private val ui = Handler(Looper.getMainLooper())
    // روابط الوسائط اللي طلبتها الصفحة المفتوحة (تتصفّر مع كل صفحة جديدة)
    private val sniffed = LinkedHashSet<String>()

    /**
     * Converts dp to pixels and truncates the result. At density 2.75, dp(14) is 38.5, which
     * becomes 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        window.statusBarColor = BG
        window.navigationBarColor = BG
        if (Build.VERSION.SDK_INT >= 33)
            // POST_NOTIFICATIONS is a runtime permission only from API 33.
            // onRequestPermissionsResult reacts only to code 4, so the answer to this request
            // (code 3) changes nothing on screen.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3)
        val root = LinearLayout(this).apply {
            // The root is right to left, so rows place their first child on the right. The link
            // field overrides this with LTR.
            orientation = LinearLayout.VERTICAL; setBackgroundColor(BG); layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        val top = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(14), dp(10), dp(14), dp(6)) }
        top.addView(TextView(this).apply {
            text = "Kero Download"; setTextColor(Color.WHITE); textSize = 19f; setTypeface(null, Typeface.BOLD)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(pill("تحديث", false) { Updater.check(this) }.apply { setPadding(dp(16), dp(8), dp(16), dp(8)); textSize = 13f })
        root.addView(top)

        // statusList and jobList must be assigned here, before showTab is called below, because
        // showTab(1) and showTab(2) draw straight into them.
        pages = listOf(browserPage(), listPage().also { statusList = it.getChildAt(0) as LinearLayout },
            listPage().also { jobList = it.getChildAt(0) as LinearLayout })
        val box = FrameLayout(this)
        pages.forEach { box.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        // A height of 0 with weight 1 makes the pages take all the space left between the top bar
        // and the tab bar.
        root.addView(box, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        val bar = LinearLayout(this).apply { setPadding(dp(8), dp(6), dp(8), dp(8)) }
        // The index of each label is the page index passed to showTab, so this list must keep the
        // same order as pages.
        tabs = listOf("المتصفح", "الحالات", "التحميلات").mapIndexed { i, s ->
            pill(s, false) { showTab(i) }.also {
                bar.addView(it, LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginStart = dp(4); marginEnd = dp(4) })
            }
        }
        root.addView(bar)
        setContentView(root)
        // The launching intent may pick the starting page through the "tab" extra. An out-of-range
        // value is clamped by showTab.
        showTab(intent.getIntExtra("tab", 0))
        // Runs after showTab, so a shared link that goes to browse() ends on the browser page
        // whatever tab was requested.
        handleSend(intent)
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // Replaces the stored intent so later getIntent calls see the new one. The page only
        // changes when a "tab" extra is present or when handleSend browses.
        setIntent(i)
        if (i.hasExtra("tab")) showTab(i.getIntExtra("tab", 0))
        handleSend(i)
    }

    // رابط جاي من المشاركة: مع browse يتفتح في المتصفح، ومن غيره يتحلّل زي الرابط المكتوب
    private fun handleSend(i: Intent) {
        if (i.action != Intent.ACTION_SEND) return
        val link = Regex("https?://\\S+").find(i.getStringExtra(Intent.EXTRA_TEXT) ?: "")?.value ?: return
        if (i.getBooleanExtra("browse", false)) browse(link) else analyse(link)
    }

    /**
     * A clickable pill. paint gives it its look, and showTab reuses paint to restyle the tabs.
     */
    private fun pill(label: String, filled: Boolean, click: () -> Unit) = TextView(this).apply {
        text = label; gravity = Gravity.CENTER; textSize = 15f
        setTypeface(null, Typeface.BOLD)
        paint(this, filled)
        setOnClickListener { click() }
    }

    /**
     * A filled pill gets an orange gradient with a 22dp radius. Otherwise it gets the card colour
     * with a 1dp outline. showTab draws only the selected tab filled.
     */
    private fun paint(v: TextView, filled: Boolean) {
        v.setTextColor(if (filled) Color.parseColor("#2A1A00") else Color.WHITE)
        v.background = if (filled)
            GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.parseColor("#FFB020"), ORANGE))
                .apply { cornerRadius = dp(22).toFloat() }
        else GradientDrawable().apply { setColor(CARD); setStroke(dp(1), SUB); cornerRadius = dp(14).toFloat() }
    }

    private fun text(s: String, sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        text = s; textSize = sp; setTextColor(color)
        if (bold) setTypeface(null, Typeface.BOLD)
    }

    /**
     * Its only child, index 0, is the LinearLayout that onCreate pulls out as statusList or
     * jobList.
     */
    private fun listPage() = ScrollView(this).apply {
        addView(LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(6), dp(12), dp(6)) })
    }

    fun showTab(i: Int) {
        // Clamps the index, so showTab(5) selects page 2 and showTab(-1) selects page 0.
        tab = i.coerceIn(0, 2)
        pages.forEachIndexed { k, v -> v.visibility = if (k == tab) View.VISIBLE else View.GONE }
        tabs.forEachIndexed { k, v -> paint(v, k == tab) }
        if (tab == 1) {
            val perms = if (Build.VERSION.SDK_INT >= 33)
                arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
                else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            // Media permissions are requested on every visit to the status tab. The list is drawn
            // at once, then drawn again in onRequestPermissionsResult whatever the user answered.
            requestPermissions(perms, 4)
            drawStatuses()
        }
        // Drawing the jobs list also starts its once-a-second redraw loop.
        if (tab == 2) drawJobs()
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, res: IntArray) {
        if (code == 4) drawStatuses()
    }

    // ─── المتصفح ─────────────────────────────
    private fun browserPage(): View {
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(10), dp(4), dp(10), dp(6)) }
        field = EditText(this).apply {
            hint = "اكتب أو الصق رابط"; setSingleLine(true); textSize = 14f
            setTextColor(Color.WHITE); setHintTextColor(SUB); layoutDirection = View.LAYOUT_DIRECTION_LTR
            imeOptions = EditorInfo.IME_ACTION_GO
            background = GradientDrawable().apply { setColor(CARD); cornerRadius = dp(14).toFloat() }
            setPadding(dp(12), dp(8), dp(12), dp(8))
            // Every editor action runs go() and consumes the event, not only the GO key.
            setOnEditorActionListener { _, _, _ -> go(); true }
        }
        row.addView(field, LinearLayout.LayoutParams(0, dp(44), 1f))
        row.addView(pill("فتح", false) { go() }, LinearLayout.LayoutParams(dp(64), dp(44)).apply { marginStart = dp(6) })
        row.addView(pill("⬇ تحميل", true) { download() }, LinearLayout.LayoutParams(dp(92), dp(44)).apply { marginStart = dp(6) })
        page.addView(row)

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                // WebView calls this off the UI thread. That is why sniffed is locked here, in
                // onPageStarted and in download(). Returning null lets the request load normally.
                override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse? {
                    if (AdBlock.shouldBlock(r.url)) return AdBlock.empty()
                    val u = r.url.toString()
                    if (MEDIA.containsMatchIn(u)) synchronized(sniffed) { sniffed.add(u) }
                    return null
                }
                override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
                    // Clearing on each new page means download() only sees media requested by the
                    // page that is open.
                    synchronized(sniffed) { sniffed.clear() }
                    // Writes the loaded URL into the field. download() can then match the typed
                    // link against web.url when the user has not edited it.
                    if (url != null) field.setText(url)
                    // من غير حقن من بداية المستند: ننضّف إعلانات يوتيوب مع بداية كل صفحة
                    if (!YtAds.docStart) v.evaluateJavascript(YtAds.JS, null)
                }
                // Runs VideoQ's script after each page finishes loading.
                override fun onPageFinished(v: WebView, url: String?) { v.evaluateJavascript(VideoQ.JS, null) }
            }
        }
        YtAds.install(web)
        page.addView(web, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        return page
    }

    private fun typed(): String? {
        val t = field.text.toString().trim()
        if (t.isEmpty()) { Toast.makeText(this, "اكتب رابط الأول", Toast.LENGTH_SHORT).show(); return null }
        return if (t.startsWith("http://") || t.startsWith("https://")) t else "https://$t"
    }

    private fun go() { typed()?.let { browse(it) } }

    private fun browse(link: String) {
        // Switches to the browser first so a shared link is visible. onPageStarted later
        // overwrites the field with the URL actually loaded.
        showTab(0)
        field.setText(link)
        web.loadUrl(link)
    }

    // تحميل الصفحة المفتوحة بما التُقط منها، أو تحليل رابط مكتوب
    private fun download() {
        val link = typed() ?: return
        val page = web.url
        // The comparison is an exact string match. A scheme-less link that typed() completed will
        // usually differ from web.url, so it is analysed rather than taken from the page.
        if (page != null && link == page) {
            // The list is copied under the lock, so Chooser gets a snapshot that later requests
            // cannot change.
            val found = synchronized(sniffed) { sniffed.toList() }
            Chooser.open(this, page, found, web.title)
        } else analyse(link)
    }

    // رابط مكتوب أو مُشارك: اللي ما يتلقطش يتفتح في المتصفح عشان يتشغّل ويتحمّل من الصفحة
    private fun analyse(link: String) {
        // No media was sniffed for a link that is not open in the browser, so Chooser gets an
        // empty list.
        Chooser.open(this, link, emptyList(), auto = true) { browse(link) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back walks the WebView history only on the browser tab. On other tabs, or with no
        // history, it falls through to the default behaviour.
        if (tab == 0 && web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    // ─── حالات الواتساب ─────────────────────────────
    private fun drawStatuses() {
        statusList.removeAllViews()
        val files = StatusFiles.list()
        // When StatusFiles returns nothing, a hint replaces the list.
        if (files.isEmpty()) {
            statusList.addView(text("مفيش حالات. افتح الحالة في واتساب الأول وبعدين ارجع هنا.", 14f, SUB).apply { setPadding(0, dp(20), 0, 0) })
            return
        }
        files.forEach { f ->
            val video = f.extension.lowercase() in setOf("mp4", "3gp")
            val row = card()
            row.addView(text((if (video) "▶ " else "▣ ") + f.name, 13f, Color.WHITE), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // Only mp4 and 3gp files get a play button. Every file gets a save button.
            if (video) row.addView(pill("تشغيل", false) {
                startActivity(Intent(this, PlayerActivity::class.java).setData(Uri.fromFile(f)))
            }, LinearLayout.LayoutParams(dp(72), dp(38)).apply { marginStart = dp(6) })
            row.addView(pill("حفظ", true) { saveStatus(f) }, LinearLayout.LayoutParams(dp(64), dp(38)).apply { marginStart = dp(6) })
            statusList.addView(row)
        }
    }

    private fun saveStatus(f: File) {
        // Runs on a plain thread because copying and Saver.save do file I/O. The toast has to go
        // back through runOnUiThread.
        Thread {
            // Saver بيمسح المصدر، فنسلّمه نسخة في الكاش
            val msg = try {
                // The copy keeps the source file name, and overwrite is true, so an earlier copy
                // with that name in cacheDir is replaced.
                val tmp = File(cacheDir, f.name); f.copyTo(tmp, true)
                Saver.save(this, tmp, f.nameWithoutExtension, f.extension.lowercase())
                "اتحفظت في Download/Sample Media"
            } catch (e: Exception) { "تعذر الحفظ: ${e.message}" }
            runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
        }.start()
    }

    /**
     * The card sets its own layoutParams with an 8dp top margin. Rows added without params, as in
     * drawStatuses and drawJobs, keep that gap.
     */
    private fun card() = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL; setPadding(dp(10), dp(8), dp(10), dp(8))
        background = GradientDrawable().apply { setColor(CARD); cornerRadius = dp(12).toFloat() }
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
    }

    // ─── التحميلات ─────────────────────────────
    private val redraw = object : Runnable {
        // Checks its state when it runs, so a post that outlives a pause or a tab change does
        // nothing.
        override fun run() {
            if (!resumed || tab != 2) return
            drawJobs()
        }
    }

    private fun drawJobs() {
        // Drops any pending redraw before posting the next one. Button clicks also call drawJobs,
        // and this keeps at most one loop pending.
        ui.removeCallbacks(redraw)
        jobList.removeAllViews()
        if (Store.jobs.isEmpty()) jobList.addView(text("مفيش تحميلات لسه.", 14f, SUB).apply { setPadding(0, dp(20), 0, 0) })
        // Every row is rebuilt each second from the current fields of the jobs in Store.jobs.
        for (j in Store.jobs) jobList.addView(jobRow(j))
        ui.postDelayed(redraw, 1000)
    }

    private fun jobRow(j: Job): View {
        val row = card()
        val iv = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(Color.BLACK) }
        Thumbs.load(j.thumb, iv)
        row.addView(iv, LinearLayout.LayoutParams(dp(72), dp(54)).apply { marginEnd = dp(10) })
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(text(j.title.take(80), 14f, Color.WHITE, true).apply { maxLines = 2 })
        col.addView(text(j.label, 11f, SUB))
        // For done 30 and total 120, pct is 25. When total is 0 or less, pct is -1, which shows
        // "..." and no progress bar. coerceIn keeps the value in 0..100 if done passes total.
        val pct = if (j.total > 0) (j.done * 100 / j.total).toInt().coerceIn(0, 100) else -1
        col.addView(text(when (j.status) {
            "queued" -> "في الانتظار"
            "running" -> "جاري التحميل" + if (pct >= 0) " $pct%" else "..."
            "paused" -> "متوقف مؤقتاً"
            "error" -> "فشل: " + (j.error ?: "")
            "done" -> "تم التحميل"
            else -> j.status
        }, 12f, if (j.status == "error") Color.parseColor("#FF6B6B") else ORANGE))
        if (j.status == "running" && pct >= 0)
            col.addView(ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; progress = pct })
        val btns = LinearLayout(this).apply { setPadding(0, dp(6), 0, 0) }
        // Each button redraws the list right after its action, so the row shows the new status
        // without waiting a second.
        fun btn(s: String, filled: Boolean, click: () -> Unit) =
            btns.addView(pill(s, filled) { click(); drawJobs() }.apply { textSize = 12f }, LinearLayout.LayoutParams(dp(70), dp(34)).apply { marginEnd = dp(6) })
        when (j.status) {
            "running", "queued" -> btn("إيقاف", false) { j.cancel = true }
            "paused", "error" -> btn("استكمال", true) { DownloadService.start(this, j) }
            "done" -> {
                // Play does nothing when the job has no savedUri.
                btn("تشغيل", true) { j.savedUri?.let { startActivity(Intent(this, PlayerActivity::class.java).setData(Uri.parse(it))) } }
                btn("مشاركة", false) { share(j) }
            }
        }
        // Every job, whatever its status, gets a delete button.
        btn("حذف", false) { delete(j) }
        col.addView(btns)
        row.addView(col, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        return row
    }

    private fun share(j: Job) {
        // Returns without doing anything when the job has no savedUri. The MIME type comes from
        // Saver.mime for the job's extension.
        val u = Uri.parse(j.savedUri ?: return)
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(Saver.mime(j.ext))
            .putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "مشاركة"))
    }

    // الجاري تمسحه الخدمة بعد ما يقف؛ غيره يتشال هنا مع ملفاته في الكاش
    private fun delete(j: Job) {
        // A running job is only flagged. DownloadServiceTest shows the service then drops it from
        // Store and deletes its part file.
        if (j.status == "running") { j.deleteRequested = true; j.cancel = true; return }
        j.cancel = true
        Store.jobs.remove(j); Store.save()
        // Removes every file in cacheDir/dl whose name starts with the job id, so id p1 removes
        // both p1_0.part and p1_f0.part.
        File(cacheDir, "dl").listFiles()?.filter { it.name.startsWith(j.id) }?.forEach { it.delete() }
    }

    /**
     * Coming back while on the jobs tab restarts the redraw loop. onPause stops it by removing the
     * pending post.
     */
    override fun onResume() { super.onResume(); resumed = true; if (tab == 2) drawJobs() }
    override fun onPause() { resumed = false; ui.removeCallbacks(redraw); super.onPause() }
    /**
     * Errors from destroy are ignored so that super.onDestroy always runs.
     */
    override fun onDestroy() { try { web.destroy() } catch (_: Exception) {}; super.onDestroy() }

    /**
     * Case is ignored, so .../clip.MP4#t=1 matches. Any URL containing
     * googlevideo.com/videoplayback matches whatever follows it.
     */
    companion object {
        /** طلبات فيديو أو صوت (ملفات وقوائم HLS وتيارات videoplayback)، مش صفحات أو سكربتات أو صور. */
        val MEDIA = Regex("""\.(mp4|m4v|webm|mov|m4a|mp3|aac|m3u8)(\?|#|$)|googlevideo\.com/videoplayback""", RegexOption.IGNORE_CASE)
    }
}
