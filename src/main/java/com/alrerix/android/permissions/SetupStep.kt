/*
 * Names the four setup steps, declared microphone, overlay, accessibility, then practice.
 */
package com.alrerix.android.permissions

enum class SetupStep { MICROPHONE, OVERLAY, ACCESSIBILITY, PRACTICE }
