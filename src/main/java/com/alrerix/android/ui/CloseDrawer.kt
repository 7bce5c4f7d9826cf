/*
 * Click action that closes the shell drawer it was given.
 */
package com.alrerix.android.ui

internal class CloseDrawer(
    private val drawer: ShellDrawerState,
) : () -> Unit {
    override fun invoke() {
        drawer.close()
    }
}
