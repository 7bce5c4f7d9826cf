/*
 * Predicate that keeps only the strings that are not in the named set.
 */
package com.alrerix.android.ui

private class UnnamedLinkFilter(
    private val named: Set<String>,
) : (String) -> Boolean {
    override fun invoke(value: String) = value !in named
}
