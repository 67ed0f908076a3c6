// Stand-in for androidx.webkit's WebViewFeature: this WebView offers none of the optional
// features, document-start scripts included.
package androidx.webkit

class WebViewFeature private constructor() {
    companion object {
        const val DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT"

        @JvmStatic
        fun isFeatureSupported(feature: String): Boolean = false
    }
}
