/*
 * Holds the editor's whole state in one immutable value. That state covers the note being edited,
 * its available functions, version history, remote-conflict details, related notes, styles, tags,
 * outline, targets, folders and flows. Only note and functions must be supplied, and every other
 * field has a default, so a usable state can be built from those two alone.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.EditorVersion
import com.alrerix.android.local.StuckNote
import com.alrerix.android.net.Note
import kotlin.Pair
import org.json.JSONObject

/**
 * As a data class it gets generated equals and copy, so a changed state can be made by copying
 * with altered fields. Most readiness flags start false, but tasksReady and cardsReady start true,
 * and colorCover starts as NoteCover.Gradient(0).
 */
data class EditorModel(
    val note: Note,
    val functions: List<EditorFunction>,
    val folder: String = "Alrerix",
    val versions: List<EditorVersion> = emptyList(),
    val versionText: String = "",
    val versionReady: Boolean = false,
    val remoteText: String = "",
    val conflictAvailable: Boolean = false,
    val conflictOrigin: String = "",
    val conflictKind: String = "",
    val tooLarge: Boolean = false,
    val conflictChoices: Boolean = false,
    val related: List<Note> = emptyList(),
    val ready: Boolean = false,
    val stuck: StuckNote? = null,
    val error: String = "",
    val relationIds: List<String> = emptyList(),
    val styles: List<JSONObject> = emptyList(),
    val stylesReady: Boolean = false,
    val tags: List<JSONObject> = emptyList(),
    val tagLinks: List<JSONObject> = emptyList(),
    val tagsReady: Boolean = false,
    val outline: List<OutlineHeading> = emptyList(),
    val targets: List<EditorTarget> = emptyList(),
    val tasksReady: Boolean = true,
    val cardsReady: Boolean = true,
    val relations: List<EditorTarget> = emptyList(),
    val folders: List<Pair<String, String>> = emptyList(),
    val flows: List<Pair<String, String>> = emptyList(),
    val flowsLoading: Boolean = false,
    val conflictSource: String = "",
    val colorCover: NoteCover = NoteCover.Gradient(0),
    val meetings: Boolean = false,
)
