/*
 * Builds the pickers and editors behind entity properties and block insertion: a searchable
 * property catalog that can switch into a create form, a per-kind value editor, and a searchable
 * block type list. PropertyCatalog holds its search and create inputs in local state seeded from a
 * JSON draft, and reports every change back through onDraft. It renders matches as PropertyRowView
 * rows. EntityPropertyEditor turns user input into PropertyValueApi objects through onApi, and
 * text-like kinds keep a local text copy that is resynced whenever the incoming value changes.
 * BlockCatalog filters toggle and media options by the query and renders them as BlockCatalogRow
 * rows grouped into sections, counting sections to place spacers and an empty notice.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.R
import com.alrerix.android.properties.PROPERTY_KINDS
import com.alrerix.android.properties.PropertyField
import com.alrerix.android.properties.propertyIcon
import org.json.JSONObject

/**
 * State is seeded from draft only on first composition, because each remember has no key, so a
 * later draft with different contents does not reset the fields. Both picking an existing field
 * and the create choice are reported through onSelect.
 */
@Composable
// Search existing properties, select one or start creating a new one.
private fun PropertyCatalog(
    fields: List<PropertyField>,
    draft: JSONObject?,
    hasMore: Boolean = false,
    onMore: () -> Unit = {},
    onDraft: (JSONObject) -> Unit = {},
    onSelect: (field: PropertyField, create: Boolean) -> Unit = { _, _ -> },
    autofocus: Boolean = false,
    focus: FocusRequester = remember { FocusRequester() },
) {
    val p = LocalNotesPalette.current
    // Missing draft keys leave query and options empty, creating false and kind "text"; a null
    // draft gives the same defaults.
    var query by remember { mutableStateOf(draft?.optString("query").orEmpty()) }
    var creating by remember { mutableStateOf(draft?.optBoolean("creating") ?: false) }
    var kind by remember { mutableStateOf(draft?.optString("kind", "text") ?: "text") }
    var options by remember { mutableStateOf(draft?.optString("options").orEmpty()) }

    // Reports the current search/create state to the caller.
    fun keepDraft() {
        // Called after each state write inside event handlers, so the draft passed up already
        // includes the new value. It reads the delegated state variables at call time.
        onDraft(
            PropertyCatalogDraft(query, creating, kind, options).toJson(),
        )
    }

    // Duplicate keys collapse to their first occurrence, so the same field listed twice shows one
    // row.
    val clean = fields.distinctBy { it.key }
    // Matching is a case-insensitive substring test on the label. An empty query keeps every
    // field, and query "sta" keeps both "Status" and "Start date".
    val filtered = clean.filter { it.label.contains(query, ignoreCase = true) }
    // The first filtered field, not necessarily an exact label match. It decides whether the
    // result list shows and what the primary button selects; with query "sta" above it is
    // "Status".
    val exact = filtered.firstOrNull()

    // Keyed on autofocus, so focus is requested when it becomes true, and again only if it flips
    // back to true after being false.
    LaunchedEffect(autofocus) {
        if (autofocus) focus.requestFocus()
    }

    Column(modifier = Modifier.weightlessScroll(), horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                keepDraft()
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus),
            textStyle = TextStyle(
                color = p.text,
                fontSize = 16.sp,
                fontFamily = SkinSans,
            ),
            placeholder = {
                NText(
                    stringResource(
                        if (creating) R.string.property_field_name else R.string.property_search_field,
                    ),
                    size = 16,
                )
            },
            leadingIcon = { Symbol("search", size = 22, tint = p.sec) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        // In create mode the query box holds the new field's name and its placeholder changes to
        // match. The result list is replaced by the kind picker, the options input and the
        // duplicate warning.
        if (creating) {
            // Remembered inside this branch, so leaving create mode drops it and the menu starts
            // closed when create mode returns.
            var kindMenu by remember { mutableStateOf(false) }
            // Kind ids with no label in PROPERTY_KINDS are shown as the raw id.
            TextAction({ kindMenu = true }) { NText(PROPERTY_KINDS[kind] ?: kind, 14, p.sec) }
            androidx.compose.material3.DropdownMenu(kindMenu, { kindMenu = false }) {
                PROPERTY_KINDS.forEach { (id, label) ->
                    androidx.compose.material3.DropdownMenuItem(
                        text = { NText(label) },
                        onClick = {
                            kind = id
                            kindMenu = false
                            keepDraft()
                        },
                    )
                }
            }
            // Only option-based kinds show the options input. The typed options stay in state and
            // in the draft even after switching to another kind.
            if (kind == "select" || kind == "multi") {
                OutlinedTextField(
                    value = options,
                    onValueChange = {
                        options = it
                        keepDraft()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { NText(stringResource(R.string.property_options_placeholder), 13) },
                )
            }
            // Warns when a filtered field's label equals the trimmed name ignoring case, for
            // example typing "status" while a "Status" field exists. It only warns and does not
            // disable the primary button.
            if (filtered.any { it.label.equals(query.trim(), ignoreCase = true) }) {
                NText(stringResource(R.string.property_duplicate_name), 13, tint = p.ter)
            }
        } else if (exact != null) {
            Spacer(Modifier.height(12.dp))
            Column(
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(p.surface),
            ) {
                filtered.forEach { field ->
                    val kindLabel =
                        PROPERTY_KINDS[field.kind] ?: stringResource(R.string.property_unknown_kind)
                    // Empty option lists add nothing. Otherwise the count is passed twice, once to
                    // choose the plural form and once as the format argument, and the result is
                    // appended after a middle dot.
                    val optionsInfo = field.options.takeIf { it.isNotEmpty() }
                        ?.let {
                            " · " + pluralStringResource(
                                R.plurals.property_options_count,
                                it.size,
                                it.size,
                            )
                        }
                        .orEmpty()
                    val fieldId = stringResource(
                        R.string.property_field_id,
                        field.id.takeLast(6),
                    )
                    // The label comparison for the id detail is case-sensitive and counts only
                    // filtered fields, so "Tag" and "tag" side by side show no id.
                    PropertyRowView(
                        label = field.label,
                        sub = kindLabel + optionsInfo,
                        icon = propertyIcon(field),
                        onClick = { onSelect(field, false) },
                        // The id only tells apart fields that share a label.
                        detail = if (filtered.count { it.label == field.label } > 1) fieldId else null,
                    )
                }
            }
            // Shown only below a non-empty result list. onMore is passed straight through, so
            // loading more is left to the caller.
            if (hasMore) {
                TextAction(
                    onClick = onMore,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { NText(stringResource(R.string.property_more), 14, p.primary) }
            }
        } else {
            // Reached when not creating and nothing matched, including when fields is empty.
            NText(
                stringResource(R.string.property_no_matches),
                size = 13,
                tint = p.ter,
                modifier = Modifier.padding(vertical = 12.dp),
            )
        }
    }
    // Emitted as a sibling after the column, so the action buttons follow the results in the
    // parent layout.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        val primaryLabel = stringResource(
            if (creating) R.string.property_continue else R.string.property_choose,
        )
        // Switches between search and create mode and saves the draft. The icon shows close while
        // creating and add otherwise.
        TextAction(
            onClick = {
                creating = !creating
                keepDraft()
            },
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp),
        ) { Symbol(if (creating) "close" else "add", size = 20, tint = p.primary) }
        // The click sends the first filtered field with create set to false, and returns early
        // when there is none. In create mode the button needs a non-blank name of at most 120
        // characters, so a 121-character name disables it; outside create mode it needs a match.
        PrimaryButton(
            text = primaryLabel,
            onClick = { onSelect(exact ?: return@PrimaryButton, false) },
            modifier = Modifier.weight(1f),
            height = 48,
            enabled = if (creating) {
                query.isNotBlank() && query.length <= 120
            } else {
                exact != null
            },
        )
    }
}

/**
 * Picks the input by field.kind and reports each edit immediately through onApi. Option kinds read
 * value as a list or a single string, and boolean kinds read it as a boolean or a list. Text-like
 * kinds keep a local copy, so partly typed input stays visible while the reported value may be
 * null.
 */
@Composable
// Value editor by field kind.
private fun EntityPropertyEditor(
    field: PropertyField,
    value: Any?,
    onApi: (PropertyValueApi) -> Unit,
) {
    val p = LocalNotesPalette.current
    when (field.kind) {
        "select", "multi" -> {
            // A list becomes a set of its elements' strings, and a single string becomes a
            // one-element set. Any other shape is empty, so it reads as nothing selected.
            val set = when (value) {
                is List<*> -> value.map { it.toString() }.toSet()
                is String -> setOf(value)
                else -> emptySet()
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                field.options.forEach { opt ->
                    val selected = opt in set
                    TextAction(
                        onClick = {
                            if (field.kind == "select") {
                                // Single select always sends the tapped option, so tapping the
                                // selected option sends it again instead of clearing it.
                                onApi(PropertyValueApi(value = opt))
                            } else {
                                // Multi toggles the option: with {"a","b"}, tapping "b" sends
                                // ["a"] and tapping "c" sends ["a","b","c"].
                                val next = if (selected) set - opt else set + opt
                                onApi(PropertyValueApi(value = next.toList()))
                            }
                        },
                    ) {
                        NText(
                            opt,
                            size = 14,
                            tint = if (selected) p.text else p.sec,
                        )
                    }
                }
            }
        }
        "relation" -> NText(stringResource(R.string.property_relation_soon), size = 14, tint = p.mut)
        "checkbox", "checklist" -> {
            // A boolean is used directly, and a list counts as checked if any element equals true.
            // Anything else is unchecked, and a tap sends the negation.
            val checked = when (value) {
                is Boolean -> value
                is List<*> -> value.any { it == true }
                else -> false
            }
            TextAction(onClick = { onApi(PropertyValueApi(value = !checked)) }) {
                Symbol(if (checked) "check_circle" else "circle", size = 20, tint = p.sec)
            }
        }
        "date", "datetime" -> {
            var text by remember { mutableStateOf(value as? String ?: "") }
            // Resets the local text whenever value changes from outside, so the field follows the
            // stored value; a non-string value shows as empty.
            LaunchedEffect(value) {
                text = value as? String ?: ""
            }
            // Blank input is reported as null, which clears the value. The text itself is not
            // parsed or checked here.
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it
                    onApi(PropertyValueApi(value = it.ifBlank { null }))
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        "url" -> {
            var text by remember { mutableStateOf(value as? String ?: "") }
            LaunchedEffect(value) {
                text = value as? String ?: ""
            }
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it
                    onApi(PropertyValueApi(value = it.ifBlank { null }))
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { NText(stringResource(R.string.property_url_placeholder), size = 13) },
            )
        }
        "number" -> {
            // Only numeric values prefill the text, so a numeric string shows as empty.
            var text by remember { mutableStateOf((value as? Number)?.toString() ?: "") }
            LaunchedEffect(value) {
                text = (value as? Number)?.toString() ?: ""
            }
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it
                    onApi(PropertyValueApi(value = it.toDoubleOrNull()))
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        else -> {
            // Other kinds fall back to a plain text field that shows value.toString(), so a list
            // value appears in its toString form.
            var text by remember { mutableStateOf(value?.toString().orEmpty()) }
            LaunchedEffect(value) {
                text = value?.toString().orEmpty()
            }
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it
                    onApi(PropertyValueApi(value = it.ifBlank { null }))
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * The row shows a tinted circular icon, the label, a smaller sub line and an optional detail line.
 * The whole row, padding included, is clickable and at least 48dp tall.
 */
@Composable
// One row in the property results.
private fun PropertyRowView(
    label: String,
    sub: String,
    icon: String,
    onClick: () -> Unit,
    detail: String? = null,
) {
    val p = LocalNotesPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .padding(4.dp)
                .size(40.dp)
                .clip(CircleShape)
                .background(p.primary.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) { Symbol(icon, size = 18, tint = p.primary) }
        Column(Modifier.weight(1f)) {
            NText(label, weight = 500)
            NText(sub, size = 12, tint = p.ter)
            detail?.let { NText(it, size = 11, tint = p.ter) }
        }
    }
}

/**
 * Block kinds offered in the media section. Each key is what onPick receives as kind, and divider
 * is withheld from inline pickers.
 */
private val BLOCK_KIND_OPTIONS = listOf(
    CatalogOption("toggle", "toggle", NSans),
    CatalogOption("callout", "callout", NSans),
    CatalogOption("divider", "divider", NSans),
    CatalogOption("image", "insert_photo", NSans),
    CatalogOption("file", "attach_file", NSans),
    CatalogOption("table", "table", NSans),
)

@Composable
// Block type picker with search.
private fun BlockCatalog(
    query: String,
    inline: Boolean = false,
    config: Boolean = false,
    onQuery: (String) -> Unit = {},
    onPick: (BlockCatalogOption) -> Unit = {},
) {
    val p = LocalNotesPalette.current
    // "/Table " becomes "Table", then "table" for matching.
    val rawQuery = query.removePrefix("/").trim()
    val q = rawQuery.lowercase()
    val hiddenInline = setOf("divider")

    // Recomputed only when the query, the inline flag or the hidden set changes. Inline mode draws
    // from BLOCK_TOGGLE_INLINE_OPTIONS, and an item matches on its label or key, ignoring case.
    val toggles = remember(q, inline, hiddenInline) {
        val source = if (inline) BLOCK_TOGGLE_INLINE_OPTIONS else BLOCK_TOGGLE_OPTIONS
        if (q.isBlank()) source
        else source.filter { item ->
            item.label.contains(q, true) || item.key.contains(q, true)
        }
    }
    // Inline pickers show media only in config mode, and always without divider. Non-inline
    // pickers show every media kind, filtered by label or key.
    val media = remember(q, inline, hiddenInline, config) {
        if (inline) {
            if (!config) {
                emptyList()
            } else if (q.isBlank()) {
                BLOCK_KIND_OPTIONS.filter { it.key !in hiddenInline }
            } else {
                BLOCK_KIND_OPTIONS.filter { item ->
                    item.key !in hiddenInline &&
                        (item.label.contains(q, true) || item.key.contains(q, true))
                }
            }
        } else if (q.isBlank()) {
            BLOCK_KIND_OPTIONS
        } else {
            BLOCK_KIND_OPTIONS.filter { item ->
                item.label.contains(q, true) || item.key.contains(q, true)
            }
        }
    }

    // A blank query matches everything. Otherwise the text or the optional hint must contain the
    // query.
    val matches: (String, String?) -> Boolean = { text, hint ->
        q.isBlank() || text.contains(q, true) || hint?.contains(q, true) == true
    }

    // A plain variable reset on each composition that counts emitted sections. It lets the first
    // section skip its spacer and lets an empty picker be detected.
    var section = 0
    Column(NColumnModifier, horizontalAlignment = Alignment.Start) {
        @Composable
        fun gap() {
            // The post-increment compares the old count: the first call sees 0 and adds no spacer,
            // and later calls see 1 or more and add a 4dp gap.
            if (section++ > 0) Spacer(Modifier.height(4.dp))
        }
        val shape = RoundedCornerShape(16.dp)
        // The search box appears only in config mode and counts as a section, so a config picker
        // never shows the empty notice.
        if (config) {
            gap()
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { onQuery(it) },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = p.text, fontSize = 15.sp),
                    placeholder = {
                        NText(stringResource(R.string.editor_block_type_search), size = 15)
                    },
                    leadingIcon = { Symbol("search", size = 20, tint = p.sec) },
                    shape = shape,
                )
            }
        }
        // A section shows only when items survived filtering and the query also matches the
        // section title itself through matches.
        if (toggles.isNotEmpty() && matches(AppRes.string.modal_callout_toggles, null)) {
            gap()
            SectionLabel(AppRes.string.modal_callout_toggles)
            for (opt in toggles) {
                val label = stringResource(opt.labelRes)
                // Toggle picks send the key as blockKey, while the media picks below send it as
                // kind.
                BlockCatalogRow(
                    icon = "chevron_right",
                    label = label,
                    hint = null,
                    onClick = { onPick(BlockCatalogOption(opt.key, blockKey = opt.key)) },
                )
            }
        }
        if (media.isNotEmpty() && matches(AppRes.string.modal_callout_blocks, null)) {
            gap()
            SectionLabel(AppRes.string.modal_callout_blocks)
            for (opt in media) {
                BlockCatalogRow(
                    icon = opt.icon,
                    label = opt.label,
                    hint = null,
                    onClick = { onPick(BlockCatalogOption(opt.key, kind = opt.key)) },
                )
            }
        }
        // No section was emitted, meaning there is no search box and no matching section.
        if (section == 0) {
            NText(
                stringResource(R.string.editor_block_type_empty),
                size = 13,
                tint = p.ter,
                modifier = Modifier.padding(10.dp),
            )
        }
    }
}

/**
 * Modifier order matters here. The outer 2dp vertical padding sits outside the clipped clickable
 * area and the 10dp padding inside it, and the 44dp minimum applies to the content within that
 * padding.
 */
@Composable
private fun BlockCatalogRow(
    icon: String,
    label: String,
    hint: String?,
    onClick: () -> Unit,
) {
    val p = LocalNotesPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(10.dp)
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, size = 20, tint = p.sec)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            NText(label, size = 15, weight = 500)
            hint?.let { NText(it, size = 12, tint = p.mut) }
        }
        Symbol("chevron_right", size = 16, tint = p.mut)
    }
}
