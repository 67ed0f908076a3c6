// Stand-in for androidx.webkit's WebViewCompat: document-start scripts are not available on
// this WebView, so adding one always fails.
package androidx.webkit

import android.webkit.WebView

class WebViewCompat private constructor() {
    companion object {
        @JvmStatic
        fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>) {
            throw UnsupportedOperationException("document-start scripts are not supported by this WebView")
        }
    }
}
