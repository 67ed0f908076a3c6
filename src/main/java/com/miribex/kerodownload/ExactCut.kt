/*
 * Re-encodes a time window of a local media file into output as H.264 video with AAC audio, using
 * the Media3 Transformer, and blocks the caller until the export ends. The Transformer is built
 * and started on the main looper through a post. Its listener counts down a latch, while the
 * calling thread waits on that latch in 500 ms steps and checks cancelled() and a time cap. It
 * returns true only after onCompleted, and it throws Cancelled on cancellation.
 */
package com.miribex.kerodownload

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** قص دقيق للمقاطع (إعادة ترميز). */
object ExactCut {
    fun run(ctx: Context, input: File, output: File, startMs: Long, endMs: Long, cancelled: () -> Boolean): Boolean {
        val main = Handler(Looper.getMainLooper())
        val done = CountDownLatch(1)
        // ok and tr are written on the main thread, and the latch orders those writes before the
        // caller's read.
        var ok = false
        var tr: Transformer? = null
        // The caller must not be on the main thread, since it blocks on the latch while this
        // posted block still needs the main looper to run.
        main.post {
            try {
                val clip = MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(startMs).setEndPositionMs(endMs).build()
                val item = MediaItem.Builder()
                    .setUri(Uri.fromFile(input))
                    .setClippingConfiguration(clip).build()
                val edited = EditedMediaItem.Builder(item).build()
                val transformer = Transformer.Builder(ctx)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            ok = true; done.countDown()
                        }
                        override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                            ok = false; done.countDown()
                        }
                    }).build()
                tr = transformer
                transformer.start(edited, output.absolutePath)
            } catch (e: Throwable) { ok = false; done.countDown() }
        }
        var loops = 0
        while (!done.await(500, TimeUnit.MILLISECONDS)) {
            loops++
            if (cancelled()) {
                main.post { try { tr?.cancel() } catch (_: Throwable) {} }
                // Waits up to 3 s for the cancel to take hold before throwing.
                done.await(3, TimeUnit.SECONDS)
                throw Cancelled()
            }
            // 1800 waits of 500 ms each come to 900 s, so after 15 minutes it asks for a cancel
            // and returns false without waiting.
            if (loops > 1800) { main.post { try { tr?.cancel() } catch (_: Throwable) {} }; return false } // 15 min cap
        }
        return ok
    }
}
