/*
 * Holds the assistant screen's state as Compose snapshot state, so composables that read a
 * property recompose when it is assigned. Int fields use mutableIntStateOf to avoid boxing. Sets,
 * lists and the JSONObject are held by reference, so only assigning a new value notifies readers;
 * mutating one in place does not.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import org.json.JSONObject

/** The assistant screen's UI state. */
class AssistantState {
    var page by mutableStateOf(AssistantPage.Chat)
    var full by mutableStateOf(false)
    var draft by mutableStateOf("")
    var search by mutableStateOf("")
    var filter by mutableIntStateOf(0)
    /**
     * Thread ids chosen in the history; rows replace the whole set on long press.
     */
    var selected by mutableStateOf(emptySet<String>())
    var scopeDays by mutableIntStateOf(0)
    var scopeFolder by mutableStateOf<String?>(null)
    var messageId by mutableStateOf<String?>(null)
    var activityTab by mutableIntStateOf(0)
    /**
     * Changes made with put on this object are not observed until it is reassigned.
     */
    var envelope by mutableStateOf(JSONObject())
    var diffIndex by mutableIntStateOf(0)
    var callIndex by mutableIntStateOf(0)
    var edit by mutableStateOf("")
    var editingHunk by mutableStateOf<String?>(null)
    var undoIds by mutableStateOf<List<String>>(emptyList())
    var choices by mutableStateOf<List<MentionChoice>>(emptyList())
    var mentioning by mutableStateOf(false)
    var promptId by mutableStateOf<String?>(null)
    var promptName by mutableStateOf("")
    var reading by mutableStateOf(false)
    var historyFetched by mutableStateOf(false)
    var dismissed by mutableStateOf(emptySet<String>())
    var retry by mutableStateOf<RetryOffer?>(null)
    var retried by mutableStateOf<String?>(null)
    var savingNote by mutableStateOf(false)
}
