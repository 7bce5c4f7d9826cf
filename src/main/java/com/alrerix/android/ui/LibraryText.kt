/*
 * Turns a key and its arguments into localized text. When the first argument is an Int, the count
 * keys use plural resources so the wording matches the number. All other cases format the key's
 * plain string resource.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.alrerix.android.R

@Composable
internal fun t(key: L, vararg args: Any): String {
    // A missing or non-Int first argument skips plural handling, so a String argument goes
    // straight to stringResource.
    val count = args.firstOrNull() as? Int ?: return stringResource(key.res, *args)
    return when (key) {
        // Combined keys also need an Int in args[1]. For example, (3, 1) joins the plural forms
        // for 3 notes and 1 subfolder with a middle dot.
        L.FolderCounts -> "${count(R.plurals.library_note_count, count)} · ${count(R.plurals.library_subfolder_count, args[1] as Int)}"
        L.Counts -> "${count(R.plurals.library_note_count, count)} · ${count(R.plurals.library_folder_count, args[1] as Int)}"
        L.ViewNotes -> pluralStringResource(R.plurals.library_view_note_count, count, count)
        L.ViewFolders -> pluralStringResource(R.plurals.library_view_folder_count, count, count)
        L.Selected -> pluralStringResource(R.plurals.library_selected_count, count, count)
        L.Deleted -> pluralStringResource(R.plurals.library_deleted_count, count, count)
        L.FolderDeleted -> pluralStringResource(R.plurals.library_deleted_folder_count, count, count)
        else -> stringResource(key.res, *args)
    }
}

@Composable
private fun count(rule: Int, value: Int): String = pluralStringResource(rule, value, value)
