/*
 * Button action that moves the trim start one second later while keeping it at least one second
 * before the end, between the same read and refresh calls as the other trim buttons.
 */
package com.miribex.kerodownload

import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** «▶» يؤخّر وقت البداية ثانية واحدة. */
class TrimStartLater(
    private val startMs: Ref.LongRef,
    private val endMs: Ref.LongRef,
    private val activity: ShareActivity,
    private val fs: EditText,
    private val fe: EditText,
    private val busy: Ref.BooleanRef,
    private val known: Boolean,
    private val sbS: Ref.ObjectRef<SeekBar>,
    private val sbE: Ref.ObjectRef<SeekBar>,
    private val info: TextView,
    private val durMs: Long
) : Function0<Unit> {
    override fun invoke() {
        trimFormReadFields(activity, fs, fe, startMs, endMs)
        // Example: start 4000 with end 5500 gives 5000, which is capped at 4500.
        startMs.element = (startMs.element + 1000L).coerceAtMost(endMs.element - 1000L)
        trimFormRefresh(busy, fs, activity, startMs, fe, endMs, known, sbS, sbE, info, durMs, false)
    }
}
