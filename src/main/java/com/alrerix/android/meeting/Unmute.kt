/*
 * Three named unmute outcomes; no behavior is attached to them here.
 */
package com.alrerix.android.meeting

enum class Unmute { ON, LEFT_OFF, NO_BUTTON }
