package com.miribex.kerodownload

import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream

/** حجب الإعلانات والتتبّع في الـ WebView حسب اسم المضيف. */
object AdBlock {
    private val HOSTS = setOf(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com", "google-analytics.com",
        "googletagmanager.com", "googletagservices.com", "adservice.google.com", "2mdn.net",
        "adnxs.com", "taboola.com", "outbrain.com", "criteo.com", "scorecardresearch.com",
        "amazon-adsystem.com", "popads.net", "propellerads.com", "adsterra.com", "exoclick.com"
    )

    /** المضيف نفسه أو أي نطاق فرعي منه في القائمة. */
    fun shouldBlock(uri: Uri): Boolean {
        val h = uri.host?.lowercase() ?: return false
        return HOSTS.any { h == it || h.endsWith(".$it") }
    }

    fun empty() = WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
}
