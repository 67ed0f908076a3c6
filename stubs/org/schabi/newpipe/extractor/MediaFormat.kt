// Stand-in for the NewPipe extractor's MediaFormat: a stream's container, known by its file
// suffix (mp4, webm, m4a).
package org.schabi.newpipe.extractor

class MediaFormat(val suffix: String)
