/*
 * One indexed slice of text belonging to the item named by ref.
 */
package com.alrerix.android.assistant

data class AssistantPart(val ref: String, val partIndex: Int, val text: String)
