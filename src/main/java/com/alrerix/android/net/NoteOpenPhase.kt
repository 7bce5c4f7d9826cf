/*
 * Lists the states a note can be in while it is being opened.
 */
package com.alrerix.android.net

enum class NoteOpenPhase { LOADING, READY, DOWNLOADING, DOWNLOAD_FAILED, OFFLINE }
