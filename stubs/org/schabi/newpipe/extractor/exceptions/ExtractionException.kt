// Stand-in for the NewPipe extractor's ExtractionException: the video site could not be read or
// its answer was not understood.
package org.schabi.newpipe.extractor.exceptions

class ExtractionException @JvmOverloads constructor(message: String, cause: Throwable? = null) :
    Exception(message, cause)
