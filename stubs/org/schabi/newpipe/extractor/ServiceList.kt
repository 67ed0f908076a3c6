// Stand-in for the NewPipe extractor's ServiceList: the one site this stand-in serves.
package org.schabi.newpipe.extractor

class ServiceList private constructor() {
    companion object {
        @JvmField
        val YouTube = StreamingService("YouTube")
    }
}
