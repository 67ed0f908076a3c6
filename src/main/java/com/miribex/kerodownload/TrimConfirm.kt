package com.miribex.kerodownload

import android.widget.EditText
import android.widget.Toast
import kotlin.jvm.internal.Ref

/** زر «✂ تأكيد القص والإضافة». */
class TrimConfirm(
    private val endMs: Ref.LongRef,
    private val startMs: Ref.LongRef,
    private val activity: ShareActivity,
    private val known: Boolean,
    private val durMs: Long,
    private val name: String,
    private val thumb: String,
    private val opt: Chooser.Opt,
    private val fs: EditText,
    private val fe: EditText
) : Function0<Unit> {
    override fun invoke() {
        // The fields are re-read first, so the checks below use the text currently typed.
        trimFormReadFields(activity, fs, fe, startMs, endMs)
        // An equal start and end is also rejected. Each failed check shows a toast and keeps the
        // screen open.
        if (endMs.element <= startMs.element) {
            Toast.makeText(activity, "وقت النهاية لازم يكون بعد البداية", Toast.LENGTH_SHORT).show(); return
        }
        // وقت البداية بعد نهاية الفيديو؛ يُتجاهل عند عدم معرفة المدة.
        if (known && startMs.element >= durMs) {
            Toast.makeText(activity, "وقت البداية بعد نهاية الفيديو", Toast.LENGTH_SHORT).show()
            return
        }
        // إن عُرفت المدة: تُقصّ النهاية إلى مدة الفيديو، وإلا تُمرَّر كما هي.
        Chooser.enqueueTrim(
            activity, name, thumb, activity.url, opt, startMs.element,
            if (known) minOf(endMs.element, durMs) else endMs.element
        )
        // The screen closes only after enqueueTrim. Every early return above leaves the form open.
        activity.finish()
    }
}
