/*
 * Keeps the trim start and end refs in step with two seek bars that count whole seconds, tells the
 * bars apart by identity against the sbS ref, and passes the result to trimFormRefresh.
 */
package com.miribex.kerodownload

import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** مستمع SeekBar بدقة ثانية: يحدّث الوقت والمعلومة دون ضجيج عند البرمجة. */
class TrimSeekListener(
    private val busy: Ref.BooleanRef,
    private val sbS: Ref.ObjectRef<SeekBar>,
    private val startMs: Ref.LongRef,
    private val endMs: Ref.LongRef,
    private val durMs: Long,
    private val fs: EditText,
    private val activity: ShareActivity,
    private val fe: EditText,
    private val known: Boolean,
    private val sbE: Ref.ObjectRef<SeekBar>,
    private val info: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar, p: Int, user: Boolean) {
        // Ignores changes not made by the user and any that arrive while busy is set.
        if (!user || busy.element) return
        // Any bar other than sbS is treated as the end bar, which is clamped between start plus
        // one second and durMs.
        if (s === sbS.element)
            // Example: p 12 with end 10000 gives min(12000, 9000), so 9000.
            startMs.element = minOf(p * 1000L, endMs.element - 1000).coerceAtLeast(0)
        else
            endMs.element = maxOf(p * 1000L, startMs.element + 1000).coerceAtMost(durMs)
        trimFormRefresh(busy, fs, activity, startMs, fe, endMs, known, sbS, sbE, info, durMs, false)
    }
    override fun onStartTrackingTouch(s: SeekBar) {}
    override fun onStopTrackingTouch(s: SeekBar) {}
}
