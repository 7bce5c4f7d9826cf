/*
 * Handles a picked file by preserving it for the repository's account on the IO dispatcher,
 * appending the returned entry to the current file array and passing that array to the editor's
 * change path; failures are logged and shown.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.alrerix.android.R
import com.alrerix.android.properties.PropertyField
import com.alrerix.android.properties.objects
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Preserves one picked file and appends it to the property's file list. */
suspend fun keepPickedFile(
    state: PropertyState,
    ctx: Context,
    uri: Uri,
    value: MutableState<Any?>,
    field: PropertyField,
    expectedRevision: Long,
    baseOperationId: String,
    create: Boolean,
    input: MutableState<String>,
    extra: MutableState<String>,
    error: MutableState<String>,
) {
    try {
        // A null repository throws into the catch, showing the save-failed message.
        val account = requireNotNull(state.repository).notes.scope
        val entry = withContext(Dispatchers.IO) { keepFile(ctx, uri, account) }
        // A non-array value counts as empty, so the first file yields a one-element list.
        val items = (value.value as? JSONArray)?.objects().orEmpty() + entry
        propertyValueEditorChange(value, state, field, expectedRevision, baseOperationId, create, input, extra, JSONArray(items))
    } catch (cause: Exception) {
        if (cause is CancellationException) throw cause
        Log.e("PropertyEditor", "File could not be preserved", cause)
        error.value = ctx.getString(R.string.property_file_save_failed)
    }
}
