/*
 * Kinds of capture; resuming a session requires the same kind.
 */
package com.alrerix.android.capture

enum class CaptureKind { DICTATION, MEETING, FILE, LINK }
