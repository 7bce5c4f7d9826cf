/*
 * Text of one notice: a title, a nullable body and action labels.
 */
package com.alrerix.android.meeting

data class RoomNoticeCopy(val title: String, val body: String?, val actions: List<String>)
