// Stand-in for the NewPipe extractor's StreamInfoItem: one video of a list, by link and name.
package org.schabi.newpipe.extractor.stream

class StreamInfoItem(val url: String, val name: String?)
