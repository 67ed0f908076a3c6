// Stand-in for the NewPipe extractor's AudioStream: one sound-only stream; averageBitrate is in kbps.
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.MediaFormat

class AudioStream(val content: String, val format: MediaFormat?, val averageBitrate: Int)
