/*
 * Runs downloads as a foreground service. Each start intent names a job in Store.jobs; the job is
 * requeued and handed to a two-thread pool. There, run either fetches every URL into cache parts
 * and then muxes or converts them, or hands the job to runTrim. Both paths call Saver.save, record
 * savedUri and mark the job done. Job objects are shared between pool threads and progress
 * callbacks, and Store.save persists each outcome. When no job is running or queued, the service
 * removes its foreground notification, posts a summary and stops itself.
 */
package com.miribex.kerodownload

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import java.io.File
import java.util.Collections
import java.util.concurrent.Executors

/** خدمة تحميل (foreground): تحمّل → تدمج → تحفظ */
class DownloadService : Service() {

    /**
     * A third queued job waits until one of the two threads is free.
     */
    private val pool = Executors.newFixedThreadPool(2)   // تحميلان متوازيان
    // Ids handed to the pool whose run has not begun yet, so a repeated start intent for a waiting
    // job does not queue it a second time.
    private val waiting = Collections.synchronizedSet(HashSet<String>())
    private val nm by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }
    private var lastNotify = 0L
    /**
     * Limits updates to one every 800 ms, and calls inside that window are dropped rather than
     * deferred. Only the first running job's percentage is shown: done 3000 of total 12000 gives
     * 25, and an unknown total gives -1, which shows no bar.
     */
    internal fun refreshNotif() {
        val now = System.currentTimeMillis()
        if (now - lastNotify < 800) return          // حد زمني للإشعار لا تجاهل المهام
        lastNotify = now
        val active = Store.jobs.filter { it.status == "running" }
        if (active.isEmpty()) return
        val j = active.first()
        val pct = if (j.total > 0) (j.done * 100 / j.total).toInt().coerceIn(0, 100) else -1
        nm.notify(1, buildNotif(j.title, "${active.size} تحميل شغال", pct))
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= 26)
            // Every notification in this service uses the channel id "dl".
            nm.createNotificationChannel(NotificationChannel("dl", "التحميلات", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground runs on every start command, because start() uses startForegroundService
        // on API 26 and later.
        val n = buildNotif("Kero Download", "جاري التحميل...", -1)
        // Android 10+ نمرر نوع الخدمة DATA_SYNC
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(1, n)
        val id = intent?.getStringExtra("id")
        val j = Store.jobs.firstOrNull { it.id == id }
        if (j != null) {
            // A job that is already running or waiting in the pool is ignored, so a repeated
            // intent cannot put a second worker on the same parts. A paused or failed job is
            // cleared and requeued.
            if (j.status != "running" && waiting.add(j.id)) { j.cancel = false; j.status = "queued"; j.error = null; Store.save(); pool.execute { waiting.remove(j.id); run(j) } }
        }
        // A job that is gone from Store gets no worker, so with nothing else to do the service stops.
        else if (Store.jobs.none { it.status == "running" || it.status == "queued" }) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
        // If the process is killed, the intent is not redelivered, and jobs keep the state last
        // saved in Store.
        return START_NOT_STICKY
    }
    override fun onBind(intent: Intent?): IBinder? = null
    // Jobs already handed to the pool still run to their end; its threads then exit.
    override fun onDestroy() { pool.shutdown(); super.onDestroy() }

    private fun buildNotif(title: String, text: String, pct: Int): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT gives all progress notifications one
        // PendingIntent, which opens MainActivity on tab 2.
        val pi = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).putExtra("tab", 2), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "dl") else Notification.Builder(this)
        b.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title).setContentText(text)
            .setContentIntent(pi).setOngoing(true).setOnlyAlertOnce(true)
        if (pct >= 0) b.setProgress(100, pct, false)
        return b.build()
    }

    private fun run(job: Job) {
        job.status = "running"
        // Parts are named by job id and URL index, so a resumed job finds its earlier bytes.
        val work = File(cacheDir, "dl"); work.mkdirs()
        val parts = job.urls.mapIndexed { i, _ -> File(work, "${job.id}_$i.part") }
        try {
            // A positive endMs selects the trim path, which saves the file itself.
            if (job.endMs > 0) {
                runTrim(job, work)
            } else {
                val sizes = LongArray(job.urls.size)
                // Progress restarts from the cached part lengths; parts of 4 MB and 0 bytes start
                // done at 4 MB.
                job.done = parts.sumOf { if (it.exists()) it.length() else 0L }   // استكمال: احسب ما تم من الكاش
                for (i in job.urls.indices) {
                    // Progress deltas are added to done, clamped at zero. Each reported size is
                    // stored per URL, so total is the sum of all known part sizes.
                    Engine.download(job, job.urls[i], parts[i],
                        { d -> job.done = (job.done + d).coerceAtLeast(0); refreshNotif() },
                        { t -> sizes[i] = t; job.total = sizes.sum() })
                }
                // Cancellation is checked after all URLs. Throwing Cancelled is what routes the
                // job to the pause or delete branch.
                if (job.cancel) throw Cancelled()
                job.status = "running"
                // Two URLs are muxed as two streams; any other count uses parts[0] alone.
                val out = if (parts.size == 2) {
                    val muxOut = File(work, "${job.id}.${job.ext}")
                    val muxed = try { Muxer.mux(parts[0], parts[1], muxOut, webm = job.ext == "webm") } catch (_: Exception) { try { muxOut.delete() } catch (_: Exception) {}; false }
                    if (!muxed) {
                        // فشل الدمج: احفظ الفيديو فقط
                        val vOnly = File(work, "${job.id}.v.${job.ext}")
                        // If muxing failed and left under 1000 bytes of output, the first part is
                        // copied into the output name through a temporary file.
                        if (!muxOut.exists() || muxOut.length() < 1000) { parts[0].copyTo(vOnly, true); vOnly.copyTo(muxOut, true); vOnly.delete() }
                    }
                    parts.forEach { it.delete() }; muxOut
                } else {
                    // ملف واحد: لو MP3 نحوّل إليه، وإلا نحفظ الأصل
                    if (job.ext != "mp3") parts[0] else {
                        val mp3 = File(work, "${job.id}.mp3")
                        job.label = job.label.replace("MP3", "MP3 (جاري التحويل)")
                        // The bitrate is the first "N kbps" in the label, so "MP3 128 kbps" gives
                        // 128; without a match it is 192.
                        val kbps = Regex("""(\d+) kbps""").find(job.label)?.groupValues?.get(1)?.toIntOrNull() ?: 192
                        // Cancelled is rethrown, so a pause during conversion still reaches the
                        // pause handler. Any other failure deletes the partial mp3 and keeps the
                        // original.
                        val converted = try { Mp3Encoder.convert(parts[0], mp3, kbps, { job.cancel }, {}); true } catch (e: Cancelled) { throw e } catch (e: Exception) { try { mp3.delete() } catch (_: Exception) {}; false }
                        job.label = job.label.replace(" (جاري التحويل)", "")
                        if (converted) { parts[0].delete(); mp3 }
                        else {
                            // تعذر التحويل: احفظ الصيغة الأصلية
                            val real = Mp3Encoder.sniffExt(parts[0]) ?: "m4a"
                            job.ext = real
                            job.label = job.label.replace("MP3", real.uppercase()) + " (تعذر التحويل لـ MP3)"
                            parts[0]
                        }
                    }
                }
                // The returned string becomes savedUri, which notifyDone reads.
                job.savedUri = Saver.save(this, out, job.title, job.ext)
                // done is raised to total, so progress ends at 100% even if the byte counts
                // disagree.
                job.done = job.total.coerceAtLeast(job.done); job.status = "done"
            }
        } catch (e: Cancelled) {
            // Besides the parts, this also removes muxed or converted outputs that carry the job
            // id prefix, then drops the job from Store.
            if (job.deleteRequested) {                      // حذف: نظّف ولا تبقِ أثرًا في الكاش
                parts.forEach { it.delete() }
                try { work.listFiles()?.filter { it.name.startsWith(job.id) }?.forEach { it.delete() } } catch (_: Exception) {}
                Store.jobs.remove(job)
            } else job.status = "paused"                    // إيقاف مؤقت: تبقى الأجزاء للاستكمال
        } catch (e: Exception) { job.status = "error"; job.error = e.message ?: e.javaClass.simpleName }
        Store.save()
        // A failing notification cannot change the job's recorded result.
        if (job.status == "done") { try { notifyDone(job) } catch (_: Exception) {} }   // إشعار التحميل المكتمل (بأزرار)
        // With two workers, only the last one to find nothing running or queued stops the service.
        if (Store.jobs.none { it.status == "running" || it.status == "queued" }) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            // The count covers every done job in Store, not only those from this run.
            val done = Store.jobs.count { it.status == "done" }
            val n = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "dl") else Notification.Builder(this)
            nm.notify(2, n.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle("Kero Download")
                .setContentText("خلص التحميل ($done ملف)").setAutoCancel(true).build())
            stopSelf()
        }
    }

    private fun notifyDone(job: Job) {
        val uri = job.savedUri ?: return
        // Taking the low 16 bits of the hash plus 100 keeps nid away from ids 1 and 2. The share
        // intent uses nid + 1 so its PendingIntent stays distinct from play.
        val nid = (job.id.hashCode() and 0xFFFF) + 100
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "dl") else Notification.Builder(this)
        b.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(job.title.take(80)).setContentText("تم التحميل").setAutoCancel(true)
        // Content URIs reach the viewer and share targets through FLAG_GRANT_READ_URI_PERMISSION;
        // any other saved path only reopens the app.
        if (uri.startsWith("content")) {                                // محفوظ بمجلد عام → زر تشغيل + مشاركة
            val u = Uri.parse(uri)
            // A ts job is given the mp4 MIME type.
            val mime = Saver.mime(if (job.ext == "ts") "mp4" else job.ext)
            val play = Intent(Intent.ACTION_VIEW).setDataAndType(u, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            val share = Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, u)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "مشاركة")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pPlay = PendingIntent.getActivity(this, nid, play, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val pShare = PendingIntent.getActivity(this, nid + 1, share, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            b.setContentIntent(pPlay)                                    // الضغط على الإشعار يشغّل الملف
            b.addAction(Notification.Action.Builder(null, "تشغيل", pPlay).build())
            b.addAction(Notification.Action.Builder(null, "مشاركة", pShare).build())
        } else {                                                         // محفوظ ضمن تطبيقي (fallback)
            val open = PendingIntent.getActivity(this, nid, Intent(this, MainActivity::class.java).putExtra("tab", 2), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            b.setContentIntent(open)
        }
        nm.notify(nid, b.build())
    }

    /** تحميل المقطع المطلوب من كل رابط ثم قصّه ودمجه محليًا. */
    private fun runTrim(job: Job, work: File) {
        // Milliseconds become microseconds: 90000 ms becomes 90000000.
        val s = job.startMs * 1000L; val e = job.endMs * 1000L
        val isMp3 = job.ext == "mp3"
        // For MP3 jobs, job.ext names the target, so the source container is read from the first
        // URL, plain or URL-encoded.
        val isWebm = if (isMp3) (job.urls[0].contains("audio%2Fwebm") || job.urls[0].contains("audio/webm")) else (job.ext == "webm")
        val ext = if (isMp3) { if (isWebm) "webm" else "m4a" } else when (job.ext) { "ts" -> "mp4"; else -> job.ext }
        val outs = job.urls.mapIndexed { i, _ -> File(work, "${job.id}_t$i.$ext") }
        // base becomes the real start of the first piece as reported by Trimmer. Later pieces
        // start there so the streams line up.
        var base = s; job.done = 0L; job.total = 0L
        for (i in job.urls.indices) {
            // القطع التالية تبدأ من بداية القطعة الأولى الفعلية
            val start = if (i == 0) s else base
            try {
                // HLS goes straight to the full-download fallback.
                if (job.urls[i].contains(".m3u8")) throw RuntimeException("hls")   // HLS لا يُجزّأ بنطاق بايتات
                val info = Trimmer.fromRemote(job, job.urls[i], start, e, outs[i], isWebm) { d -> job.done += d; refreshNotif() }
                if (i == 0) base = info.baseUs
            } catch (ce: Cancelled) {
                throw ce
            } catch (_: Exception) {
                // HLS أو طرف لا يُجزّأ: حمّل القطعة كاملة ثم اقصّها محليًا
                try { outs[i].delete() } catch (_: Exception) {}
                val full = File(work, "${job.id}_f$i.part")
                // Resetting done discards progress from the failed remote attempt, and total
                // becomes this URL's full size.
                job.done = 0L   // صفّر تقدّم هذه القطعة
                Engine.download(job, job.urls[i], full, { d -> job.done = (job.done + d).coerceAtLeast(0); refreshNotif() }, { total -> job.total = total })
                val info = Trimmer.fromFile(job, full, start, e, outs[i], isWebm)
                full.delete()
                if (i == 0) base = info.baseUs
            }
        }
        if (job.cancel) throw Cancelled()
        val merged = if (outs.size == 2) {
            val out = File(work, "${job.id}.$ext")
            val muxed = try { Muxer.mux(outs[0], outs[1], out, isWebm) } catch (_: Exception) { false }
            // If muxing fails, only the first piece is kept.
            if (!muxed) outs[0].copyTo(out, true)
            outs.forEach { it.delete() }; out
        } else outs[0]
        val final = if (isMp3) {                          // الصوت: حوّل للـMP3
            val mp3 = File(work, "${job.id}.mp3")
            val label0 = job.label
            job.label = job.label.replace("MP3", "MP3 (جاري التحويل)")
            val ok = try {
                // The bitrate is read from label0 because the label was already changed above.
                val kbps = Regex("""(\d+) kbps""").find(label0)?.groupValues?.get(1)?.toIntOrNull() ?: 192
                Mp3Encoder.convert(merged, mp3, kbps, { job.cancel }, {}); true
            } catch (e: Cancelled) { throw e } catch (e: Exception) { try { mp3.delete() } catch (_: Exception) {}; false }
            job.label = label0
            if (ok) { merged.delete(); mp3 }
            else {
                // If the content gives no extension, the piece's container extension is used.
                val real = Mp3Encoder.sniffExt(merged) ?: ext
                job.ext = real
                job.label = label0.replace("MP3", real.uppercase()) + " (تعذر التحويل لـ MP3)"
                merged
            }
        } else merged
        var finalFile = final
        // For MP3 jobs, job.ext may have been replaced by the fallback above.
        var finalExt = if (isMp3) job.ext else ext
        // قص دقيق إذا طلبه المستخدم وكان الهدف فيديو
        if (job.exact && !isMp3 && job.kind == "video") {
            val exactOut = File(work, "${job.id}_x.mp4")
            val ok = try {
                // Times are in milliseconds relative to base. With s at 90000000 µs and base at
                // 88500000 µs, the cut starts at 1500 ms; the start is clamped at zero when base
                // is later than s.
                ExactCut.run(this, finalFile, exactOut,
                    ((s - base).coerceAtLeast(0L) / 1000L), ((e - base) / 1000L)) { job.cancel }
            } catch (ce: Cancelled) { throw ce } catch (_: Exception) { false }
            // Output under 1000 bytes counts as failure, and the fast-trimmed file is saved
            // instead.
            if (ok && exactOut.exists() && exactOut.length() > 1000) {
                try { finalFile.delete() } catch (_: Exception) {}
                finalFile = exactOut; finalExt = "mp4"
                job.label = job.label + " • قص دقيق"
            } else {
                try { exactOut.delete() } catch (_: Exception) {}
                job.label = job.label + " (تعذر القص الدقيق، اتحفظ القص السريع)"
            }
        }
        job.savedUri = Saver.save(this, finalFile, job.title, finalExt)
        // Setting total to done, at least 1, makes progress read 100% and keeps the percentage
        // from dividing by zero.
        job.total = job.done.coerceAtLeast(1); job.done = job.total; job.status = "done"
    }

    companion object {
        fun start(ctx: Context, job: Job) {
            val intent = Intent(ctx, DownloadService::class.java).putExtra("id", job.id)
            // This pairs with the startForeground call at the top of onStartCommand.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(intent)
            else ctx.startService(intent)
        }
    }
}
