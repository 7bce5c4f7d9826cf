/*
 * Breaks ties of previous by name: any nonzero result from previous wins, and only zero falls back
 * to names.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Folder

private class FolderNameComparator(
    private val previous: Comparator<Folder>,
) : Comparator<Folder> {
    override fun compare(a: Folder, b: Folder): Int =
        previous.compare(a, b).takeIf { result -> result != 0 } ?: compareValues(a.name, b.name)
}
