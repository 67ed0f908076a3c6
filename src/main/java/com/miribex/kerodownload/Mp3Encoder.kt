/*
 * Decodes the first audio track of a local file to 16-bit PCM with MediaExtractor and MediaCodec,
 * then encodes it to MP3 with the LAME encoder and streams the frames to a file. convert runs one
 * loop that alternately feeds compressed samples to the decoder and drains decoded PCM. It creates
 * the encoder on the first non-empty output so the channel count and sample rate come from the
 * decoder's actual output format. feed cuts each PCM chunk to the encoder's buffer size, and
 * sniffExt only reads track MIME types to choose a file extension.
 */
package com.miribex.kerodownload

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import de.sciss.jump3r.lowlevel.LameEncoder
import java.io.File
import java.io.OutputStream
import java.nio.ByteOrder
import javax.sound.sampled.AudioFormat

// تحويل صوت محلي إلى MP3 محلياً: فك ترميز عبر MediaCodec
// ثم ترميز MP3 من Java عبر LAME.
object Mp3Encoder {

    // يحدد اللاحقة المناسبة لمسار الصوت. يعيد null إن لم يُعثر على مسار صوتي.
    fun sniffExt(src: File): String? {
        val ex = MediaExtractor()
        return try {
            ex.setDataSource(src.absolutePath)
            for (i in 0 until ex.trackCount) {
                val m = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                // Only the first audio track decides: audio/mp4a-latm gives "m4a" and any other
                // audio MIME gives "webm".
                if (m.startsWith("audio/")) return if (m == "audio/mp4a-latm") "m4a" else "webm"
            }
            // Also reached on any exception via the catch, and the extractor is released in every
            // case.
            null
        } catch (e: Exception) { null } finally { try { ex.release() } catch (e: Exception) {} }
    }

    // يفك ترميز src ويكتب MP3 إلى out. يُرمي Cancelled عند الإلغاء، ويُرمي أيضاً
    // لأي فشل حقيقي.
    fun convert(src: File, out: File, kbps: Int, cancelled: () -> Boolean, onProgress: (Float) -> Unit) {
        val ex = MediaExtractor()
        var lame: LameEncoder? = null
        var codec: MediaCodec? = null
        try {
            var track = -1; var format: MediaFormat? = null
            ex.setDataSource(src.absolutePath)
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) { track = i; format = f; break }
            }
            if (track < 0 || format == null) throw RuntimeException("no audio track")
            ex.selectTrack(track)
            // Zero when the duration is unknown, which disables progress reporting below.
            val durUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var mp3 = ByteArray(0); var pcm = ByteArray(0); var pcmSize = 0
            var inputDone = false; var outDone = false

            out.outputStream().use { os ->
                while (!outDone) {
                    if (cancelled()) throw Cancelled()
                    if (!inputDone) {
                        // Both dequeue calls wait at most 10 ms, so cancelled() is rechecked at
                        // least every 20 ms or so.
                        val ii = codec.dequeueInputBuffer(10_000)
                        if (ii >= 0) {
                            val ib = codec.getInputBuffer(ii)!!
                            val n = ex.readSampleData(ib, 0)
                            // A negative count means the extractor has no more samples; an empty
                            // buffer flagged end of stream makes the decoder flush and later emit
                            // an output buffer carrying the same flag.
                            if (n < 0) {
                                codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(ii, 0, n, ex.sampleTime, 0)
                                ex.advance()
                            }
                        }
                    }
                    val oi = codec.dequeueOutputBuffer(info, 10_000)
                    if (oi >= 0) {
                        if (info.size > 0) {
                            // Built lazily because the real PCM format is only reliable once the
                            // decoder has produced data; only mono or stereo passes the check. For
                            // example, 44100 Hz stereo gives 4-byte frames, little-endian.
                            if (lame == null) {
                                val ch = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                val sr = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                                if (ch < 1 || ch >= 3) throw RuntimeException("channels $ch")
                                val af = AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sr.toFloat(), 16, ch, ch * 2, sr.toFloat(), false)
                                lame = LameEncoder(af, kbps, -1, 5, false)
                                // The MP3 buffer is sized once and reused by every encodeBuffer
                                // and encodeFinish call.
                                mp3 = ByteArray(lame.mP3BufferSize)
                                pcmSize = lame.pcmBufferSize
                            }
                            val ob = codec.getOutputBuffer(oi)!!
                            // Restricts the buffer to the valid window so get copies exactly
                            // info.size bytes.
                            ob.position(info.offset); ob.limit(info.offset + info.size)
                            // The PCM scratch array only grows, so it is reused across output
                            // buffers.
                            if (pcm.size < info.size) pcm = ByteArray(info.size)
                            ob.order(ByteOrder.LITTLE_ENDIAN).get(pcm, 0, info.size)
                            feed(lame, pcmSize, mp3, os, pcm, info.size)
                            // For example, a buffer at 30 s of a 120 s track reports 0.25, and the
                            // clamp keeps timestamps past the declared duration at 1.
                            if (durUs > 0) onProgress((info.presentationTimeUs.toFloat() / durUs).coerceIn(0f, 1f))
                        }
                        // Every dequeued buffer is returned, including empty ones, or the decoder
                        // would run out of output buffers.
                        codec.releaseOutputBuffer(oi, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) { inputDone = true; outDone = true }
                    }
                }
                // A null encoder here means the decoder never produced a non-empty buffer.
                val le = lame ?: throw RuntimeException("no audio decoded")
                // Flushes samples LAME still holds internally into the last MP3 frames.
                val tail = le.encodeFinish(mp3)
                if (tail > 0) os.write(mp3, 0, tail)
            }
            // Checked after the stream is closed; a tiny output counts as a failure.
            if (out.length() < 2000) throw RuntimeException("mp3 too small")
        } finally {
            // Each release is wrapped separately so one failure does not skip the rest; this also
            // runs after a cancel.
            try { lame?.close() } catch (e: Exception) {}
            try { codec?.stop() } catch (e: Exception) {}
            try { codec?.release() } catch (e: Exception) {}
            try { ex.release() } catch (e: Exception) {}
        }
    }

    private fun feed(enc: LameEncoder, pcmSize: Int, mp3: ByteArray, os: OutputStream, bs: ByteArray, size: Int) {
        var off = 0
        while (off < size) {
            // For example, with size 10000 and pcmSize 4096, the chunks are 4096, 4096 and 1808
            // bytes.
            val n = minOf(pcmSize, size - off)
            val r = enc.encodeBuffer(bs, off, n, mp3)
            // r is the number of MP3 bytes produced; it can be 0 while the encoder buffers input.
            if (r > 0) os.write(mp3, 0, r)
            off += n
        }
    }
}
