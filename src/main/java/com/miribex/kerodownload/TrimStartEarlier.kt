/*
 * Button action that moves the trim start one second earlier, between the trimFormReadFields and
 * trimFormRefresh calls; the start never drops below zero.
 */
package com.miribex.kerodownload

import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** «◀» يقدّم وقت البداية ثانية واحدة. */
class TrimStartEarlier(
    private val startMs: Ref.LongRef,
    private val activity: ShareActivity,
    private val fs: EditText,
    private val fe: EditText,
    private val endMs: Ref.LongRef,
    private val busy: Ref.BooleanRef,
    private val known: Boolean,
    private val sbS: Ref.ObjectRef<SeekBar>,
    private val sbE: Ref.ObjectRef<SeekBar>,
    private val info: TextView,
    private val durMs: Long
) : Function0<Unit> {
    override fun invoke() {
        trimFormReadFields(activity, fs, fe, startMs, endMs)
        // Example: a start of 500 gives -500, which is clamped to 0.
        startMs.element = (startMs.element - 1000L).coerceAtLeast(0L)
        trimFormRefresh(busy, fs, activity, startMs, fe, endMs, known, sbS, sbE, info, durMs, false)
    }
}
