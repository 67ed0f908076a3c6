/*
 * Initialises Store with the application context when the process starts. It also holds one
 * OkHttpClient for the whole app, which follows redirects and has a 15-second connect timeout and
 * a 30-second read timeout.
 */
package com.miribex.kerodownload

import android.app.Application
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** التطبيق: عميل HTTP واحد للكل، وتحميل الطابور المحفوظ عند البدء. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
    }

    companion object {
        val client: OkHttpClient = OkHttpClient.Builder()
            .followRedirects(true).followSslRedirects(true)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
