/*
 * Holds one property's key, icon, label, kind and optional choices.
 */
package com.alrerix.android.ui

private data class CardProperty(
    val key: String,
    val icon: String,
    val label: String,
    val kind: String,
    val options: List<String> = emptyList(),
)
