/*
 * Zero-argument callback that dispatches a fixed url through action as A.OpenLink.
 */
package com.alrerix.android.ui

internal class OpenUrlAction(
    private val action: (A, String) -> Unit,
    private val url: String,
) : () -> Unit {
    override fun invoke() = action(A.OpenLink, url)
}
