package com.alrerix.android.ui

/** A release and what it changed. */
data class Release(val version: String, val date: String, val changes: List<String>)
