// Stand-in for media3's ExportException: why a transformer export failed.
package androidx.media3.transformer

class ExportException @JvmOverloads constructor(message: String, cause: Throwable? = null) :
    Exception(message, cause)
