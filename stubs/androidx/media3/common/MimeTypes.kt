// Stand-in for media3's MimeTypes: the MIME types the app asks the transcoder for.
package androidx.media3.common

class MimeTypes private constructor() {
    companion object {
        const val VIDEO_H264 = "video/avc"
        const val AUDIO_AAC = "audio/mp4a-latm"
    }
}
