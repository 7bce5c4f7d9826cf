/*
 * Orders folders by ascending position through compareValues; equal positions compare as equal.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Folder

private class FolderPositionComparator : Comparator<Folder> {
    override fun compare(a: Folder, b: Folder): Int = compareValues(a.position, b.position)
}
