/*
 * Sets the model online first, then downloads the currently open note.
 */
package com.alrerix.android.ui

suspend fun AppViewModel.goOnlineAndDownload(): Unit { online = true; downloadOpenNote(true) }
