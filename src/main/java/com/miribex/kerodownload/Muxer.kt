/*
 * Merges the first video track of one file and the first audio track of another into a single MP4
 * or WebM file with MediaExtractor and MediaMuxer. Both track formats are added to the muxer
 * before start(), because MediaMuxer takes tracks only before it starts. If adding the audio
 * format throws, the output holds video only and the function returns false. Samples are then
 * copied in timestamp order: each pass writes whichever extractor has the earlier pending sample,
 * until both streams are finished.
 */
package com.miribex.kerodownload

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/**
 * يدمج تيار فيديو + تيار صوت في ملف واحد بـ MediaExtractor/MediaMuxer
 * (mp4 أو webm). إن رفض المدمج مسار الصوت يُكتب الفيديو وحده.
 * يعيد true إن ضُمّن الصوت.
 */
object Muxer {

    @Throws(IOException::class)
    fun mux(video: File, audio: File, out: File, webm: Boolean): Boolean {
        val v = MediaExtractor().apply { setDataSource(video.absolutePath) }
        val a = MediaExtractor().apply { setDataSource(audio.absolutePath) }

        // firstTrack returns null when no track's MIME type starts with the prefix, so this throws
        // before any muxer or output file is created.
        val vTrack = firstTrack(v, "video/") ?: throw RuntimeException("ملف الفيديو غير صالح")
        val aTrack = firstTrack(a, "audio/") ?: throw RuntimeException("ملف الصوت غير صالح")
        v.selectTrack(vTrack)
        a.selectTrack(aTrack)

        val fmt = if (webm) MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
            else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
        val muxer = MediaMuxer(out.absolutePath, fmt)

        var muxedAudio = false
        val vOut = muxer.addTrack(v.getTrackFormat(vTrack))
        // aOut stays -1 when audio is rejected; it is then never written to, because aDone starts
        // true.
        var aOut = -1
        try { aOut = muxer.addTrack(a.getTrackFormat(aTrack)); muxedAudio = true }
        catch (_: Exception) { muxedAudio = false }
        muxer.start()

        // One reusable 4 MiB buffer is cleared and filled from offset 0 for every sample, so each
        // single sample must fit in it.
        val buf = ByteBuffer.allocate(4 * 1024 * 1024)
        val info = MediaCodec.BufferInfo()
        var vDone = false
        var aDone = !muxedAudio

        // يكتب العيّنات بالتناوب حسب الطابع الزمني الأصغر
        while (!vDone || !aDone) {
            // A negative sampleTime means the extractor is exhausted, so the stream is marked done
            // and its time becomes Long.MAX_VALUE, which lets the other stream win every
            // comparison.
            val vt = if (vDone) Long.MAX_VALUE else { val t = v.sampleTime; if (t < 0) { vDone = true; Long.MAX_VALUE } else t }
            val at = if (aDone) Long.MAX_VALUE else { val t = a.sampleTime; if (t < 0) { aDone = true; Long.MAX_VALUE } else t }
            if (vDone && aDone) break
            // Ties go to video. With vt = at = 40000 µs, video is written first; with vt = 40000
            // and at = 20000, audio goes first.
            val takeVideo = !vDone && (aDone || vt <= at)
            val ex = if (takeVideo) v else a
            val dst = if (takeVideo) vOut else aOut
            val skip = (takeVideo && vDone) || (!takeVideo && aDone)
            if (skip) continue
            buf.clear()
            val size = ex.readSampleData(buf, 0)
            if (size < 0) {
                if (takeVideo) vDone = true else aDone = true
                continue
            }
            info.set(0, size, ex.sampleTime,
                if ((ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
                    MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            muxer.writeSampleData(dst, buf, info)
            // advance() moves to the next sample; without it the same sample would be read again
            // on every pass.
            ex.advance()
        }

        // stop() finishes the container, and it is only reached after both streams end.
        muxer.stop()
        muxer.release()
        v.release(); a.release()
        return muxedAudio
    }

    private fun firstTrack(e: MediaExtractor, prefix: String): Int? {
        for (i in 0 until e.trackCount) {
            val mime = e.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith(prefix)) return i
        }
        return null
    }
}
