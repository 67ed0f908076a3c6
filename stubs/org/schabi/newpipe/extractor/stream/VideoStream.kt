// Stand-in for the NewPipe extractor's VideoStream: one video stream (with or without sound).
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.MediaFormat

class VideoStream(val content: String, val format: MediaFormat?, val resolution: String, val bitrate: Int)
