/*
 * Button action that moves the trim end one second earlier, never closer than one second after the
 * start: it passes the fields to trimFormReadFields, steps endMs, then calls trimFormRefresh with
 * false.
 */
package com.miribex.kerodownload

import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** «◀» لنهاية الفيديو (دقة ثانية). */
class TrimEndEarlier(
    private val endMs: Ref.LongRef,
    private val startMs: Ref.LongRef,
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
        // Example: start 8500 and end 10000 gives 9000, which is raised to the 9500 floor.
        endMs.element = (endMs.element - 1000L).coerceAtLeast(startMs.element + 1000L)
        trimFormRefresh(busy, fs, activity, startMs, fe, endMs, known, sbS, sbE, info, durMs, false)
    }
}
