/*
 * Backs a Compose property catalog sheet: helpers save its unsaved input (search query, create
 * mode, chosen kind, option lines) as a JSON draft, switch kinds, draw header labels and build a
 * new property definition on submit. The state lives in MutableState holders owned by the caller.
 * Changes that go through selectKind report the draft again.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.properties.PROPERTY_KINDS
import com.alrerix.android.properties.PropertyField
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default is null, so readers must handle both a missing holder and a holder whose request is
 * null.
 */
val LocalPropertyEditor = compositionLocalOf<MutableState<PropertyEditorRequest?>?> { null }

// Reports the catalog's unsaved input so it can be restored later.
private fun keepDraft(
    onDraft: (JSONObject) -> Unit,
    query: MutableState<String>,
    creating: MutableState<Boolean>,
    kind: MutableState<String>,
    options: MutableState<String>,
) {
    onDraft(
        JSONObject().put("query", query.value).put("creating", creating.value)
            .put("kind", kind.value).put("options", options.value),
    )
}

private fun selectKind(
    option: String,
    kind: MutableState<String>,
    menuOpen: MutableState<Boolean>,
    onDraft: (JSONObject) -> Unit,
    query: MutableState<String>,
    creating: MutableState<Boolean>,
    options: MutableState<String>,
) {
    kind.value = option
    menuOpen.value = false
    // Runs after the kind is set, so the reported draft already carries the new kind.
    keepDraft(onDraft, query, creating, kind, options)
}

@Composable
private fun RowScope.kindLabelAction(palette: NotesPalette, kind: MutableState<String>) {
    // A kind missing from PROPERTY_KINDS shows an empty label instead of failing.
    val label = PROPERTY_KINDS[kind.value] ?: ""
    NText(stringResource(R.string.property_kind, label), 15, palette.primary)
}

@Composable
private fun RowScope.createOrSearchLabel(palette: NotesPalette, creating: MutableState<Boolean>) {
    // The label names the other mode: while creating it offers search, otherwise it offers create
    // with an add icon.
    if (!creating.value) {
        Symbol("add", 22, palette.primary)
        Spacer(Modifier.width(8.dp))
    }
    NText(
        stringResource(if (creating.value) R.string.property_search else R.string.property_create),
        15,
        palette.primary,
    )
}

private fun submitCreate(
    requestedKey: PropertyField?,
    creating: Boolean,
    query: String,
    kind: String,
    options: String,
    onSubmit: (PropertyField, Boolean) -> Unit,
) {
    // Without create mode or with a blank query, this falls back to the requested field; if that
    // is null too, nothing is submitted.
    if (creating && query.isNotBlank()) {
        val id = "android_${UUID.randomUUID()}"
        // The same generated value serves as both id and key.
        val definition = JSONObject()
            .put("id", id)
            .put("key", id)
            .put("label", query.trim())
            .put("kind", kind)
            .put(
                "options",
                JSONArray(
                    options.lines().filter { it.isNotBlank() }.map {
                        JSONObject().put("id", UUID.randomUUID().toString()).put("label", it.trim())
                    },
                ),
            )
            .put("config", JSONObject())
            .toString()
        onSubmit(PropertyField(definition), true)
    } else if (requestedKey != null) {
        onSubmit(requestedKey, false)
    }
}

@Composable
private fun Modifier.weightlessScroll(): Modifier =
    heightIn(max = (propertySheetHeight() - 160.dp).coerceAtLeast(100.dp)).verticalScroll(rememberScrollState())
