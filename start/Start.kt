package com.miribex.kerodownload.start

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app under Robolectric as the device would, and does only the host's part: the
 * launcher's or the share sheet's intent, the activities and services that the app itself starts,
 * MediaStore's Downloads (files written to target/Download/N),
 * the main looper, the user's taps and typing (-Dsteps: a view's text or a dialog item; type=TEXT;
 * back, to a showing dialog first; launch, the app's icon; notification, the newest one), and the
 * screen (printed, and written to target/screen-N.png). Run: mvn -q test -Dtest=Start [-Dlink=URL] [-Dsteps="a;b"] [-Dseconds=6]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
class Start {
    private val app: Application = RuntimeEnvironment.getApplication()
    // the activities opened, oldest first; the newest is on show, those under it paused
    private val opened = mutableListOf<ActivityController<Activity>>()
    private val top get() = opened.lastOrNull()?.get()
    private var shot = 0

    @Test fun start() {
        val link = System.getProperty("link")
        val first = if (link.isNullOrEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            else Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
                .setClassName(app, app.packageManager.queryIntentActivities(
                    Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.packageName), 0)[0].activityInfo.name)
        println("App: ${app.javaClass.name} ${app.packageManager.getPackageInfo(app.packageName, 0).versionName}")
        // MediaStore's Downloads, as the device keeps them: the n-th file saved goes to target/Download/n
        for (n in 1..100) shadowOf(app.contentResolver).registerOutputStreamSupplier(
            Uri.parse("content://media/external/downloads/$n")) { File("target/Download").apply { mkdirs() }.resolve("$n").outputStream() }
        open(first)
        val secs = (System.getProperty("seconds") ?: "6").toLong()
        run(secs)
        screen()
        for (step in (System.getProperty("steps") ?: "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("── $step")
            if (step.startsWith("type=")) views().filterIsInstance<EditText>().first().setText(step.removePrefix("type="))
            else if (step == "back") ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.onBackPressed() ?: top?.onBackPressed()
            else if (step == "launch") open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            else if (step == "notification") shadowOf(app.getSystemService(NotificationManager::class.java))
                .allNotifications.last { it.contentIntent != null }.contentIntent.send()
            else if (dialogItems().indexOfFirst { it.contains(step) }.let { it >= 0 && run { shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(it); true } }) Unit
            else {
                val v = views().filterIsInstance<TextView>().lastOrNull { it.text.toString().trim() == step }
                    ?: views().filterIsInstance<TextView>().lastOrNull { it.text.toString().contains(step) }
                    ?: error("nothing on screen reads \"$step\"")
                (generateSequence(v as View) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } ?: v).performClick()
            }
            run(secs)
            screen()
        }
    }

    private fun open(i: Intent) {
        val cls = Class.forName(i.component!!.className)
        opened.lastOrNull()?.pause()
        @Suppress("UNCHECKED_CAST")
        opened += Robolectric.buildActivity(cls as Class<Activity>, i).setup()
    }

    // يشغّل الـ looper الرئيسي، ويبدأ ما يطلبه التطبيق من شاشات وخدمات كما يفعل النظام
    private fun run(secs: Long) {
        val end = System.currentTimeMillis() + secs * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            // the screen on show finished: it goes, and the one opened before it shows again if still open
            if (opened.size > 1 && top!!.isFinishing) {
                opened.removeLast().pause().stop().destroy()
                while (opened.size > 1 && top!!.isFinishing) opened.removeLast().stop().destroy()
                opened.last().takeIf { !it.get().isFinishing }?.resume()
            }
            val sa = shadowOf(app)
            sa.nextStartedService?.let { s ->
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(s.component!!.className) as Class<android.app.Service>
                Robolectric.buildService(cls, s).create().startCommand(0, 1)
            }
            sa.nextStartedActivity?.let { a ->
                if (a.component?.packageName == app.packageName) open(a) else println("(intent to another app: $a)")
            }
        }
    }

    private fun dialogItems(): List<String> = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.listView != null }
        ?.let { d -> shadowOf(d).items?.map { it.toString() } } ?: emptyList()

    private fun views(): List<View> {
        val roots = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView,
            top?.window?.decorView)
        return roots.flatMap { r -> walk(r) }
    }

    private fun walk(v: View): List<View> = if (!v.isShown) emptyList() else
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()

    private fun screen() {
        val a = top ?: return
        println("[${a.javaClass.simpleName}${if (a.isFinishing) ", finishing" else ""}]")
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { d ->
            shadowOf(d).title?.takeIf { it.isNotBlank() }?.let { println("dialog: $it") }
            dialogItems().forEach { println("  - $it") }
        }
        views().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }.forEach { println("  $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        val d = a.window.decorView
        val bmp = Bitmap.createBitmap(d.width.coerceAtLeast(1), d.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        d.draw(Canvas(bmp))
        val f = File("target/screen-${shot++}.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $f")
    }
}
