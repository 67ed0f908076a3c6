/*
 * Full-screen activity that plays the URI from its launching intent in a centred VideoView on a
 * black background, with a standard MediaController for pause and seeking.
 */
package com.miribex.kerodownload

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView

/** مشغّل VideoView بسيط داخل التطبيق بشريط تحكم قياسي. */
class PlayerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val video = VideoView(this)
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(video, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER))
        }
        setContentView(root)

        val mc = MediaController(this).also { it.setAnchorView(video) }
        video.setMediaController(mc)
        video.setVideoURI(intent.data)
        // Playback starts on its own as soon as the video is prepared.
        video.setOnPreparedListener { it.start() }
        // On any playback error the activity shows a short message and closes; returning true
        // marks the error as handled.
        video.setOnErrorListener { _, _, _ -> Toast.makeText(this, "تعذر التشغيل", Toast.LENGTH_SHORT).show(); finish(); true }
    }
}
