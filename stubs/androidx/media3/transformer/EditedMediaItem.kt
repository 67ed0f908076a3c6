// Stand-in for media3's EditedMediaItem: a MediaItem handed to the transformer.
package androidx.media3.transformer

import androidx.media3.common.MediaItem

class EditedMediaItem private constructor(val mediaItem: MediaItem) {

    class Builder(private val mediaItem: MediaItem) {
        fun build() = EditedMediaItem(mediaItem)
    }
}
