/*
 * On invoke, reads whichever option the shared ref holds at that moment and opens
 * activity.trimScreen with it plus the stored arguments; does nothing when no option is selected.
 */
package com.miribex.kerodownload

import kotlin.jvm.internal.Ref

/** يفتح شاشة القص للجودة المختارة. */
class QualityConfirm(
    private val sel: Ref.ObjectRef<Chooser.Opt?>,
    private val activity: ShareActivity,
    private val name: String,
    private val thumb: String,
    private val head: String,
    private val items: List<Chooser.Opt>,
    private val back: Boolean,
    private val all: List<Chooser.Opt>
) : Function0<Unit> {
    override fun invoke() {
        sel.element?.let {
            activity.trimScreen(name, thumb, it, head, items, back, all)
        }
    }
}
