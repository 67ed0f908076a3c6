/*
 * Button action that moves the trim end one second later, capped at maxMs, using the same read,
 * step and refresh sequence as the other trim buttons.
 */
package com.miribex.kerodownload

import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** «▶» لنهاية الفيديو (تُحدّ بـ maxMs). */
class TrimEndLater(
    private val endMs: Ref.LongRef,
    private val maxMs: Long,
    private val activity: ShareActivity,
    private val fs: EditText,
    private val fe: EditText,
    private val startMs: Ref.LongRef,
    private val busy: Ref.BooleanRef,
    private val known: Boolean,
    private val sbS: Ref.ObjectRef<SeekBar>,
    private val sbE: Ref.ObjectRef<SeekBar>,
    private val info: TextView,
    private val durMs: Long
) : Function0<Unit> {
    override fun invoke() {
        trimFormReadFields(activity, fs, fe, startMs, endMs)
        // Only an upper bound applies here; example: end 59500 with maxMs 60000 becomes 60000
        // rather than 60500.
        endMs.element = (endMs.element + 1000L).coerceAtMost(maxMs)
        trimFormRefresh(busy, fs, activity, startMs, fe, endMs, known, sbS, sbE, info, durMs, false)
    }
}
