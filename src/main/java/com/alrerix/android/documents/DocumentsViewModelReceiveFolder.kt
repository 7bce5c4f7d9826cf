/*
 * Handles a picked folder tree by listing it through listTree.
 */
package com.alrerix.android.documents

import android.net.Uri

internal suspend fun DocumentsViewModel.receiveFolderTree(tree: Uri) = listTree(tree)
