// Stand-in for media3's MediaItem: an input file's uri and the part of it to keep.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(val uri: Uri?, val clippingConfiguration: ClippingConfiguration) {

    class Builder {
        private var uri: Uri? = null
        private var clipping = ClippingConfiguration.Builder().build()

        fun setUri(uri: Uri): Builder = apply { this.uri = uri }
        fun setClippingConfiguration(clipping: ClippingConfiguration): Builder = apply { this.clipping = clipping }
        fun build() = MediaItem(uri, clipping)
    }

    /** Start and end in milliseconds; an end of Long.MAX_VALUE means the end of the input. */
    class ClippingConfiguration private constructor(val startPositionMs: Long, val endPositionMs: Long) {

        class Builder {
            private var start = 0L
            private var end = Long.MAX_VALUE

            fun setStartPositionMs(ms: Long): Builder = apply { start = ms }
            fun setEndPositionMs(ms: Long): Builder = apply { end = ms }
            fun build() = ClippingConfiguration(start, end)
        }
    }
}
