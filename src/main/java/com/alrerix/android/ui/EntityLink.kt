package com.alrerix.android.ui

/** A pickable link target. */
data class EntityLink(val type: String, val id: String, val title: String)
