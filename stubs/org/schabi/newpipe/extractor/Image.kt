// Stand-in for the NewPipe extractor's Image: one thumbnail link.
package org.schabi.newpipe.extractor

class Image(val url: String)
