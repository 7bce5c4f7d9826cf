/*
 * Why the live text of a recording stopped arriving while the audio keeps being recorded: the
 * connection, credits, the plan, the sign-in session, or another device taking the live text.
 */
package com.alrerix.android.capture

enum class LiveTextLoss { CONNECTION, CREDITS, PLAN, SESSION, OTHER_DEVICE }
