/*
 * Cuts a time range out of a local file or a remote URL into an MP4 or WebM file by copying
 * compressed samples, with no decoding. Both entry points open a MediaExtractor and hand it to
 * cut. cut maps audio and video tracks into a MediaMuxer, seeks to the keyframe at or before the
 * start, and writes samples up to the end time with timestamps rebased to zero. probeDurationUs
 * reads only track metadata, and fmt renders milliseconds for display.
 */
package com.miribex.kerodownload

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.util.HashMap

// قص بدون إعادة ترميز (stream copy).
// البداية تبقى على الكي فريم (~).
object Trimmer {

    /**
     * Returns the longest KEY_DURATION among tracks in microseconds, or 0 if none declares one.
     * Extractor and source are released even when setDataSource throws.
     */
    fun probeDurationUs(url: String, referer: String?): Long {
        val src = RangeSource(url, referer) {}
        val ex = MediaExtractor()
        return try {
            ex.setDataSource(src)
            var d = 0L
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                if (f.containsKey(MediaFormat.KEY_DURATION)) d = maxOf(d, f.getLong(MediaFormat.KEY_DURATION))
            }
            d
        } finally {
            runCatching { ex.release() }; runCatching { src.close() }
        }
    }

    /**
     * baseUs is the source time of the first written sample, which output time 0 maps to.
     * durationUs is the longest source track duration, not the length of the cut.
     */
    class Result(val baseUs: Long, val durationUs: Long)

    // يقص المصدر البعيد direct. [startUs,endUs] بالميكروثانية على الخط الزمني للفيديو.
    fun fromRemote(job: Job, url: String, startUs: Long, endUs: Long, out: File,
                   webm: Boolean, onBytes: (Long) -> Unit): Result {
        val src = RangeSource(url, job.referer, onBytes)
        val ex = MediaExtractor()
        try {
            ex.setDataSource(src)
            return cut(job, ex, startUs, endUs, out, webm)
        } finally {
            runCatching { ex.release() }; runCatching { src.close() }
        }
    }

    // يقص ملف محلي.
    fun fromFile(job: Job, f: File, startUs: Long, endUs: Long, out: File, webm: Boolean): Result {
        val ex = MediaExtractor()
        try { ex.setDataSource(f.absolutePath); return cut(job, ex, startUs, endUs, out, webm) }
        finally { runCatching { ex.release() } }
    }

    private fun cut(job: Job, ex: MediaExtractor, startUs: Long, endUs: Long,
                    out: File, webm: Boolean): Result {
        val muxer = MediaMuxer(out.absolutePath,
            if (webm) MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val map = HashMap<Int, Int>()  // track ext -> track muxer
        var dur = 0L
        try {
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                val isMedia = mime.startsWith("video/") || mime.startsWith("audio/")
                if (!isMedia) continue
                // Tracks the muxer rejects stay unmapped and unselected.
                try { map[i] = muxer.addTrack(f); ex.selectTrack(i) } catch (_: Exception) {}
                if (f.containsKey(MediaFormat.KEY_DURATION)) dur = maxOf(dur, f.getLong(MediaFormat.KEY_DURATION))
            }
            if (map.isEmpty()) throw RuntimeException("\u0645\u0641\u064a\u0634 \u0645\u0633\u0627\u0631 \u0635\u0627\u0644\u062d \u0644\u0644\u0642\u0635")
            // SEEK_TO_PREVIOUS_SYNC lands on the keyframe at or before startUs, so a request for
            // 10 s may begin at 8.5 s, and the output then opens on a decodable frame.
            if (startUs > 0) ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC) // البداية للكي فريم
            muxer.start()

            val buf = ByteBuffer.allocate(4 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            var base = -1L
            var written = 0
            while (true) {
                if (job.cancel) throw Cancelled()
                val st = ex.sampleTime
                // Stops at end of stream, or at the first sample on any selected track whose time
                // is past endUs.
                if (st < 0 || st > endUs) break
                val dst = map[ex.sampleTrackIndex]
                if (dst == null) { if (!ex.advance()) break; continue }
                // With an 8.5 s base, a sample at 9.0 s is written at 0.5 s. maxOf clamps earlier
                // samples from other tracks to 0.
                if (base < 0) base = st
                buf.clear()
                val size = ex.readSampleData(buf, 0)
                if (size < 0) break
                info.set(0, size, maxOf(0L, st - base),
                    if ((ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
                        MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                muxer.writeSampleData(dst, buf, info)
                written++
                if (!ex.advance()) break
            }
            if (written == 0) throw RuntimeException("\u0627\u0644\u062c\u0632\u0621 \u0627\u0644\u0645\u0637\u0644\u0648\u0628 \u0641\u0627\u0636\u064a")
            return Result(if (base < 0) startUs else base, dur)
        } finally {
            runCatching { muxer.stop() }; runCatching { muxer.release() }
        }
    }

    // تنسيق الوقت بنقطة: د.ث أو س.د.ث
    fun fmt(ms: Long): String {
        // For example, 3725000 ms gives "1.02.05" and 65000 ms gives "1.05".
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%d.%02d.%02d".format(h, m, sec) else "%d.%02d".format(m, sec)
    }
}
