/*
 * Turns a shared link into a list of downloadable quality options, then turns a chosen option into
 * a queued download job. streamInfo and fromInfo pull options from NewPipe's StreamInfo. resolve
 * and open do the extraction on a background thread, fall back to an in-page AutoSniffer when
 * nothing is found, and deliver results on the UI thread. resolve hands options to a callback and
 * caches them per URL; open shows a progress dialog and then a choice list through present.
 * enqueueOpt, enqueueTrim and present all end in enqueue, and a shared cancelled flag is checked
 * before each UI-side result is delivered.
 */
package com.miribex.kerodownload

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.net.Uri
import android.os.Build
import android.text.Html
import android.widget.Toast
import org.schabi.newpipe.extractor.stream.StreamInfo
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** اختيار الجودة بعد ما يتعرف الفيديو (يوتيوب/سيرفر/سنيفر). جودات واقعية فقط. */
object Chooser {
    /**
     * One selectable quality. For ready streams urls holds one URL; merged HD options from
     * fromInfo hold the video URL followed by the audio URL. Options built in this file set kind
     * to "video" or "audio".
     */
    class Opt(val label: String, val urls: List<String>, val ext: String, val kind: String)

    /** توحيد رابط يوتيوب لـ watch?v= */
    fun canon(url: String): String {
        return try {
            val u = Uri.parse(url)
            val h = (u.host ?: "").lowercase()
            val seg = u.pathSegments ?: emptyList()
            val vid = when {
                h == "youtu.be" -> seg.firstOrNull()
                // The v query parameter wins. Otherwise a path such as /shorts/<id> supplies its
                // second segment. endsWith also accepts subdomains such as m.youtube.com.
                h.endsWith("youtube.com") || h.endsWith("youtube-nocookie.com") ->
                    u.getQueryParameter("v") ?: if (seg.size >= 2 && seg[0] in setOf("shorts", "live", "embed", "v")) seg[1] else null
                else -> null
            }
            if (vid != null && vid.matches(Regex("[\\w-]{11}")))
                "https://www.youtube.com/watch?v=$vid" else url
        } catch (_: Exception) { url }
    }

    /** جلب info مع تجربة الرابط النظيف ثم الرابط الأصلي */
    internal fun streamInfo(url: String): StreamInfo {
        val c = canon(url)
        // The canonical URL is tried twice, and the original only if it differs, so a youtu.be
        // link gets three attempts. The first success returns at once; if every attempt fails, the
        // last exception is rethrown.
        val tries = if (c == url) listOf(c, c) else listOf(c, c, url)
        var last: Exception? = null
        for (u in tries) {
            try { return StreamInfo.getInfo(u) } catch (e: Exception) { last = e }
        }
        throw last ?: Exception("no info")
    }

    /**
     * Keyed by the URL exactly as passed to resolve, not the canonical form. Each value holds the
     * store time in ms, the title and the options. Only resolve writes it, only with non-empty
     * options, and nothing here removes entries.
     */
    private val cache = ConcurrentHashMap<String, Triple<Long, String, List<Opt>>>()

    /** يجيب الجودات في الخلفية وينادي cb(title, thumb, opts) على الثريد الرئيسي — بدون Dialog. */
    fun resolve(act: Activity, url: String, cb: (String, String?, List<Opt>) -> Unit): () -> Unit {
        // تخطّي الاستخراج لو الرابط موجود في الكاش (صالح 10 دقايق)
        val hit = cache[url]
        // Entries younger than 600,000 ms skip extraction. The callback gets the cached title and
        // options but a null thumbnail, and the returned cancel function does nothing.
        if (hit != null && System.currentTimeMillis() - hit.first < 10 * 60 * 1000L) {
            act.runOnUiThread { cb(hit.second, null, hit.third) }; return {}
        }
        // The worker thread and the returned cancel lambda share these two variables.
        var sniffer: AutoSniffer? = null
        var cancelled = false
        Thread {
            var opts: List<Opt> = emptyList(); var title = ""; var thumb: String? = null
            // مسار مخصّص لإنستجرام
            if (IgFast.isIg(url)) {
                // Instagram failures are swallowed and leave opts empty, so the sniffer fallback
                // below still runs.
                try { IgFast.resolve(url)?.let { title = it.first; opts = it.second } } catch (_: Exception) {}
            }
            // فيسبوك — مسار مباشر؛ لو فشل يرجّع قائمة فاضية
            else if (FbFast.isFb(url)) {
                try { FbFast.resolve(url)?.let { title = it.first; opts = it.second } } catch (_: Exception) {}
                // Facebook is the one branch that reports an empty result directly instead of
                // falling back to the sniffer.
                if (opts.isEmpty()) {
                    // فشل — رجّع قائمة فاضية فوراً
                    act.runOnUiThread { if (!cancelled) cb("", null, emptyList()) }
                    return@Thread
                }
            } else if (url.contains(Regex("youtu|soundcloud|bandcamp|media\\.ccc|peertube|nicovideo"))) {
                // Hosts that match none of the three branches skip extraction entirely and go
                // straight to the sniffer.
                try { val info = streamInfo(url); title = info.name ?: "video"; thumb = info.thumbnails.firstOrNull()?.url; opts = fromInfo(info) } catch (_: Exception) {}
            }
            // مفيش جودات → (إنستجرام/سيرفر) نحاول سنيفر فوري
            if (opts.isEmpty() && !cancelled) {
                act.runOnUiThread {
                    if (cancelled) return@runOnUiThread
                    // The sniffer is created and started on the UI thread. Its result is turned
                    // into options by Cands.build on a fresh thread before cb is posted. Sniffed
                    // results are never cached.
                    sniffer = AutoSniffer(act, url) { cands, pageT ->
                        Thread {
                            val o = if (cands.isEmpty()) emptyList() else Cands.build(cands, url)
                            act.runOnUiThread { if (!cancelled) cb(pageT ?: "", null, o) }
                        }.start()
                    }
                    sniffer!!.start()
                }
                // Returning here keeps the final callback below from also firing with an empty
                // list.
                return@Thread
            }
            if (opts.isNotEmpty()) cache[url] = Triple(System.currentTimeMillis(), title, opts)
            act.runOnUiThread { if (!cancelled) cb(title, thumb, opts) }
        }.start()
        // The cancel function stops any pending UI posts from reaching cb and stops the sniffer if
        // one has started.
        return { cancelled = true; sniffer?.cancel() }
    }

    /** تحميل بجودة جاهزة مباشرة — بدون ديالوج */
    fun enqueueOpt(act: Activity, title: String, thumb: String?, referer: String, o: Opt) {
        enqueue(act, title, thumb, referer, o)
    }

    /** ينضّف عناوين الروابط: &#039; &amp; &#39; ... (مع فك تكرار) */
    fun clean(t: String): String {
        var s = t
        // Up to three passes undo double-escaped entities, e.g. "&amp;#039;" becomes "&#039;" and
        // then "'". A pass stops early when no '&' remains or decoding changes nothing.
        repeat(3) {
            if (!s.contains('&')) return s.trim()
            val n = try { Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString() } catch (_: Exception) { s }
            if (n == s) return s.trim(); s = n
        }
        return s.trim()
    }

    /** الاسم النهائي: العنوان المنضّف، أو اسم مستنتج من الرابط لو فاضي */
    fun nameFor(title: String, url: String): String {
        var t = clean(title)
        if (t.isEmpty()) t = guessTitle(url)
        return t
    }

    /**
     * Unlike resolve, this tries NewPipe on any URL, then the already-sniffed URLs, then a live
     * sniffer only when auto is set. It uses no cache and blocks the screen with a cancelable
     * progress dialog.
     */
    fun open(act: Activity, url: String, sniffed: List<String>, pageTitle: String? = null, auto: Boolean = false, onUnsupported: (()->Unit)? = null) {
        val prog = ProgressDialog(act).apply {
            setMessage("جاري تحليل الرابط...")
            setCancelable(true); show()
        }
        var sniffer: AutoSniffer? = null; var cancelled = false
        // After a cancel nothing more is shown: no sniffer starts, and no chooser or toast appears.
        prog.setOnCancelListener { cancelled = true; sniffer?.cancel() }

        Thread {
            var title = ""
            var thumb: String? = null
            var opts: List<Opt> = emptyList()
            try {
                val info = streamInfo(url)
                title = info.name ?: "video"
                thumb = info.thumbnails.firstOrNull()?.url
                opts = fromInfo(info)
            } catch (e: Exception) { /* يوتيوب فشل → جرّب السنيفر */ }

            // Sniffed candidates are used only when extraction gave nothing, and the title then
            // comes from pageTitle.
            if (opts.isEmpty() && sniffed.isNotEmpty()) {
                title = pageTitle ?: ""
                opts = Cands.build(sniffed, url)
            }
            if (opts.isEmpty() && auto) {
                // جرّب سنيفر تلقائي داخل الصفحة لو إنت مفعّل الوضع الأوتوماتيك
                act.runOnUiThread {
                    if (cancelled) return@runOnUiThread
                    prog.setMessage("جاري البحث عن الفيديو في الصفحة...")
                    sniffer = AutoSniffer(act, url) { cands, pageT ->
                        Thread {
                            val o = if (cands.isEmpty()) emptyList() else Cands.build(cands, url)
                            act.runOnUiThread {
                                try { prog.dismiss() } catch (_: Exception) {}
                                if (!cancelled) present(act, url, pageT ?: "", null, o, onUnsupported)
                            }
                        }.start()
                    }
                    sniffer!!.start()
                }
                // The dialog stays up until the sniffer reports; the sniffer callback dismisses it
                // and presents the result.
                return@Thread
            }
            act.runOnUiThread {
                // Dismiss errors are ignored so that presenting the result still happens.
                try { prog.dismiss() } catch (_: Exception) {}
                if (!cancelled) present(act, url, title, thumb, opts, onUnsupported)
            }
        }.start()
    }

    /**
     * With no options it only shows a toast and, if given, calls onUnsupported. Otherwise it lists
     * the labels under the first 60 characters of the cleaned name, and item i enqueues opts[i]
     * with the page URL as referer.
     */
    private fun present(act: Activity, url: String, title: String, thumb: String?, opts: List<Opt>, onUnsupported: (()->Unit)?) {
        if (opts.isEmpty()) {
            if (onUnsupported != null) {
                Toast.makeText(act, "ماقدرتش ألقط الفيديو تلقائي. شغّله هنا واضغط زر التحميل", Toast.LENGTH_LONG).show()
                onUnsupported()
            } else {
                Toast.makeText(act, "مفيش فيديو متعرف عليه. شغّل الفيديو الأول وجرب تاني", Toast.LENGTH_LONG).show()
            }
            return
        }
        val clean = nameFor(title, url)
        AlertDialog.Builder(act).setTitle(clean.take(60))
            .setItems(opts.map { it.label }.toTypedArray()) { _, i -> enqueue(act, clean, thumb, url, opts[i]) }
            .setNegativeButton("إلغاء", null).show()
    }

    /**
     * Only the last extension is cut, so ".../a.b.mp4" gives "a.b". An empty result becomes
     * "video_" plus the current epoch seconds.
     */
    private fun guessTitle(url: String): String {
        val last = Uri.parse(url).lastPathSegment ?: ""
        val base = last.substringBeforeLast('.')
        return base.ifEmpty { "video_${System.currentTimeMillis()/1000}" }
    }

    /** تحميل جزء من فيديو (Trim). exact=true → قص دقيق (للفيديو بس) */
    fun enqueueTrim(act: Activity, title: String, thumb: String?, referer: String, o: Opt,
                    startMs: Long, endMs: Long, exact: Boolean = false)
        = enqueue(act, title, thumb, referer, o, startMs, endMs, exact)

    /**
     * An endMs of 0 means the whole file; any endMs above 0 marks a trim. exact is kept only for
     * kind "video". The job goes to index 0 so the newest is first, and it is saved before the
     * service starts.
     */
    private fun enqueue(act: Activity, title: String, thumb: String?, referer: String, o: Opt,
                        startMs: Long = 0, endMs: Long = 0, exact: Boolean = false) {
        val j = Job(id = UUID.randomUUID().toString(), title = clean(title),
            label = o.label, kind = o.kind, ext = o.ext, urls = o.urls, referer = referer, thumb = thumb)
        if (endMs > 0) {
            j.startMs = startMs; j.endMs = endMs; j.exact = exact && o.kind == "video"
            j.title = clean(title) + " (" + Trimmer.fmt(startMs) + "-" + Trimmer.fmt(endMs) + ")"
            j.label = "جزء • " + o.label
        }
        Store.jobs.add(0, j); Store.save()
        DownloadService.start(act, j)
        Toast.makeText(act, "بدأ التحميل", Toast.LENGTH_SHORT).show()
    }

    private fun fromSniffed(u: String): Opt {
        val path = Uri.parse(u).path ?: ""
        val raw = path.substringAfterLast('.', "mp4").lowercase().take(5)
        val ext = if (raw=="m3u8") "ts" else raw
        val kind = if (ext in setOf("mp3","m4a","aac","ogg","opus")) "audio" else "video"
        val label = path.substringAfterLast('/').take(40)
        return Opt("${if (raw=="m3u8") "HLS" else ext.uppercase()} • $label", listOf(u), ext, kind)
    }

    fun resOf(label: String) = resNum(label)

    /**
     * Takes the first run of digits, so "1080p60" gives 1080; null or a label with no digits gives
     * 0.
     */
    private fun resNum(r: String?): Int =
        Regex("\\d+").find(r ?: "")?.value?.toIntOrNull() ?: 0

    /** يطلع الخيارات من NewPipe: فيديو+صوت جاهز، فيديو HD مدموج مع صوت، وصوت فقط */
    internal fun fromInfo(info: StreamInfo): List<Opt> {
        val list = ArrayList<Opt>()
        val audios = info.audioStreams
        // These are the highest-bitrate m4a and webm audio streams, or null when a format is
        // absent.
        val m4a = audios.filter { it.format?.suffix == "m4a" }.maxByOrNull { it.averageBitrate }
        val opus = audios.filter { it.format?.suffix == "webm" }.maxByOrNull { it.averageBitrate }

        val hd = ArrayList<Triple<Int,String,Opt>>()

        // 1) فيديو+صوت جاهز
        info.videoStreams.forEach { vs ->
            val ext = vs.format?.suffix ?: "mp4"
            // Progressive streams are added as they come, with no deduplication.
            val rn = resNum(vs.resolution)
            hd.add(Triple(rn, ext, Opt("${vs.resolution} ${ext.uppercase()} • فيديو + صوت", listOf(vs.content), ext, "video")))
        }

        // 2) جودات HD مدموجة تلقائياً (video-only + صوت): mp4→m4a، webm→opus (API 26+)
        val seen = HashSet<String>()
        // Sorting by bitrate first means the first stream seen for each resolution and extension
        // pair is the highest bitrate, and later duplicates are dropped. A stream without a format
        // or without matching audio is skipped, and webm also needs API 26.
        info.videoOnlyStreams.sortedByDescending { it.bitrate }.forEach { vo ->
            val ext = vo.format?.suffix ?: return@forEach
            if (!seen.add("${vo.resolution}|$ext")) return@forEach
            val audio = when {
                ext == "mp4" -> m4a
                ext == "webm" && Build.VERSION.SDK_INT >= 26 -> opus
                else -> null
            } ?: return@forEach
            // rn drives the sort below. For example, 720 mp4, 1080 webm and 1080 mp4 come out as
            // 1080 mp4, 1080 webm, 720 mp4.
            val rn = resNum(vo.resolution)
            hd.add(Triple(rn, ext, Opt("${vo.resolution} ${ext.uppercase()} • جودة عالية (دمج تلقائي)", listOf(vo.content, audio.content), ext, "video")))
        }
        // الدقة الأعلى أول، وmp4 قبل غيره عند التساوي
        hd.sortedWith(compareByDescending<Triple<Int,String,Opt>> { it.first }.thenBy { if (it.second == "mp4") 0 else 1 })
            .forEach { list.add(it.third) }

        // 3) صوت بس — الأعلى bitrate أول، لحد 4 خيارات
        val seenA = HashSet<String>()
        audios.sortedByDescending { it.averageBitrate }.forEach { a ->
            val ext = a.format?.suffix ?: return@forEach
            // Duplicates share the extension plus bitrate key. The size check runs after the add,
            // so at most four distinct audio options are listed: with six, only the four highest
            // appear.
            if (!seenA.add("$ext${a.averageBitrate}")) return@forEach
            if (seenA.size > 4) return@forEach
            // A bitrate of zero or below leaves the kbps part out of the label.
            val br = if (a.averageBitrate > 0) "${a.averageBitrate}kbps" else ""
            list.add(Opt("صوت فقط • ${ext.uppercase()} ${br}", listOf(a.content), ext, "audio"))
        }
        return list
    }
}
