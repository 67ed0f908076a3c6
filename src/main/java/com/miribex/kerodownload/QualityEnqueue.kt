/*
 * Enqueues the option currently held in the shared ref through Chooser.enqueueOpt with the
 * activity's url, then finishes the activity, even when nothing was selected.
 */
package com.miribex.kerodownload

import kotlin.jvm.internal.Ref

/** يُدرج الجودة المختارة للتحميل ثم يغلق الشاشة. */
class QualityEnqueue(
    private val sel: Ref.ObjectRef<Chooser.Opt?>,
    private val activity: ShareActivity,
    private val name: String,
    private val thumb: String
) : Function0<Unit> {
    override fun invoke() {
        sel.element?.let { Chooser.enqueueOpt(activity, name, thumb, activity.url, it) }
        activity.finish()
    }
}
