/*
 * The two meeting services the room can join: Zoom, run in Android's WebView, and Meet, run in the
 * web engine. PageLayout.of picks each one's page layout, and the enum name is what the entry
 * measure and the capture marks store.
 */
package com.alrerix.android.meeting

/** Which meeting service a link belongs to. */
enum class MeetingPlatform { ZOOM, MEET }
