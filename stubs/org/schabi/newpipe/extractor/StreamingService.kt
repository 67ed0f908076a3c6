// Stand-in for the NewPipe extractor's StreamingService: names the site a request is meant for.
package org.schabi.newpipe.extractor

class StreamingService(val name: String)
