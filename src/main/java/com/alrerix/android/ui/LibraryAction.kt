/*
 * Holds one library action entry as plain data: icon, text, click handler and display flags, each
 * defaulted so callers set only what differs. A factory of the same name takes the other names
 * callers use (id, title, onClick, action, kind, selected, titleColor).
 */
package com.alrerix.android.ui

import androidx.compose.ui.graphics.Color

/**
 * Data class equality covers click too, which compares lambdas by reference.
 */
data class LibraryAction(
    val icon: String,
    val text: L = L.More,
    val reason: L? = null,
    val click: () -> Unit = {},
    val label: String? = null,
    val reasonLabel: String? = null,
    val active: Boolean = false,
    val favorite: Boolean = false,
    val iconColor: Color? = null,
    val destructive: Boolean = false,
    val labelColor: Color? = null,
    val checked: Boolean = false,
    val verb: Verb = Verb.Other,
    val detail: String? = null,
    val hint: String? = null,
)

/**
 * A [LibraryAction] from the other names callers use: [id] is the icon when [icon] is not given,
 * [title] the label, [onClick] or [action] the click, [kind] the verb, [titleColor] the label's
 * colour, and [selected] marks it checked. A null [text] stands for [L.More].
 */
fun LibraryAction(
    id: String = "",
    text: L? = L.More,
    reason: L? = null,
    onClick: (() -> Unit)? = null,
    label: String? = null,
    reasonLabel: String? = null,
    active: Boolean = false,
    favorite: Boolean = false,
    iconColor: Color? = null,
    destructive: Boolean = false,
    labelColor: Color? = null,
    checked: Boolean = false,
    verb: Verb = Verb.Other,
    detail: String? = null,
    hint: String? = null,
    icon: String? = null,
    title: String? = null,
    action: (() -> Unit)? = null,
    kind: Verb? = null,
    selected: Boolean = false,
    titleColor: Color? = null,
) = LibraryAction(
    icon = icon ?: id,
    text = text ?: L.More,
    reason = reason,
    click = onClick ?: action ?: {},
    label = label ?: title,
    reasonLabel = reasonLabel,
    active = active,
    favorite = favorite,
    iconColor = iconColor,
    destructive = destructive,
    labelColor = titleColor ?: labelColor,
    checked = checked || selected,
    verb = kind ?: verb,
    detail = detail,
    hint = hint,
)
