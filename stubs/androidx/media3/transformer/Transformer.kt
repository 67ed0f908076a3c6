// Stand-in for media3's Transformer: cuts [start, end] of a local file into an MP4 by copying
// its audio and video samples with MediaExtractor and MediaMuxer on a worker thread. Samples are
// copied as they are; the requested MIME types are not applied.
package androidx.media3.transformer

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer

/**
 * Runs the copy in one worker thread per start and posts a single callback to the caller's Looper;
 * cancel only sets a flag that the copy loop checks between samples and the posted callback checks
 * before calling listeners.
 */
class Transformer private constructor(private val listeners: List<Listener>) {

    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    class Builder(context: Context) {
        private val listeners = ArrayList<Listener>()

        fun setVideoMimeType(mimeType: String): Builder = this
        fun setAudioMimeType(mimeType: String): Builder = this
        fun addListener(listener: Listener): Builder = apply { listeners.add(listener) }
        fun build() = Transformer(listeners.toList())
    }

    @Volatile
    private var cancelled = false
    private var worker: Thread? = null

    /** Starts the export; listeners are called on the Looper of the calling thread. */
    fun start(editedMediaItem: EditedMediaItem, path: String) {
        val looper = Looper.myLooper() ?: throw IllegalStateException("start() needs a Looper thread")
        // worker is never cleared, so this stub accepts only one start per Transformer, whereas
        // media3's Transformer can start another export once the previous one has ended.
        check(worker == null) { "already started" }
        val handler = Handler(looper)
        val composition = Composition(editedMediaItem)
        worker = Thread {
            val error = try {
                cut(editedMediaItem, path)
                null
            } catch (e: Throwable) {
                e as? ExportException ?: ExportException("export failed", e)
            }
            handler.post {
                if (cancelled) return@post
                for (l in listeners) {
                    // Listeners get an empty ExportResult, unlike media3, whose result reports
                    // details such as duration and file size.
                    if (error == null) l.onCompleted(composition, ExportResult())
                    else l.onError(composition, ExportResult(), error)
                }
            }
        }.apply { start() }
    }

    /** Stops the worker; no listener is called afterwards. */
    fun cancel() {
        cancelled = true
    }

    private fun cut(edited: EditedMediaItem, path: String) {
        val item = edited.mediaItem
        val input = item.uri?.path ?: throw ExportException("no input file")
        val startUs = item.clippingConfiguration.startPositionMs * 1000
        val endMs = item.clippingConfiguration.endPositionMs
        val endUs = if (endMs >= Long.MAX_VALUE / 1000) Long.MAX_VALUE else endMs * 1000
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(input)
            val m = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = m
            val tracks = HashMap<Int, Int>()
            var bufferSize = 1 shl 20
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("audio/") && !mime.startsWith("video/")) continue
                extractor.selectTrack(i)
                tracks[i] = m.addTrack(format)
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                    bufferSize = maxOf(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
            }
            if (tracks.isEmpty()) throw ExportException("no audio or video track in $input")
            m.start()
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val buffer = ByteBuffer.allocate(bufferSize)
            val info = MediaCodec.BufferInfo()
            var firstUs = -1L
            var written = 0
            while (!cancelled) {
                val track = extractor.sampleTrackIndex
                if (track < 0) break
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val timeUs = extractor.sampleTime
                if (timeUs > endUs) {
                    // This track has reached the end; the others may still have samples before it.
                    extractor.unselectTrack(track)
                    continue
                }
                if (timeUs >= startUs) {
                    if (firstUs < 0) firstUs = timeUs
                    val key = (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    info.set(0, size, (timeUs - firstUs).coerceAtLeast(0), if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    m.writeSampleData(tracks.getValue(track), buffer, info)
                    written++
                }
                extractor.advance()
            }
            if (cancelled) return
            if (written == 0) throw ExportException("no samples between $startUs and $endUs us")
            m.stop()
        } finally {
            try { muxer?.release() } catch (_: Exception) {}
            extractor.release()
        }
    }
}
