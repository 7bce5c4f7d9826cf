/*
 * Adapts the shared action callback so a link string is dispatched as A.OpenLink.
 */
package com.alrerix.android.ui

private class OpenLinkAction(
    private val action: (A, String) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) = action(A.OpenLink, value)
}
