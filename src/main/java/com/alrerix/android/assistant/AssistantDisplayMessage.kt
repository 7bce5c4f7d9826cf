/*
 * Pairs a stored message row with the text to display.
 */
package com.alrerix.android.assistant

data class AssistantDisplayMessage(val row: AssistantMessage, val text: String)
