/*
 * Click handler that passes this heading's pos to jump when invoked.
 */
package com.alrerix.android.ui

internal class OutlineSheetJumpAction(
    private val jump: Function1<Int, Unit>,
    private val heading: OutlineHeading,
) : Function0<Unit> {
    override fun invoke() {
      jump(heading.pos)
    }
}
