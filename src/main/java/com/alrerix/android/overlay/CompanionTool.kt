/*
 * Overlay tools; the text client rejects DICTATE with an error.
 */
package com.alrerix.android.overlay

enum class CompanionTool { DICTATE, READ, TRANSLATE, CORRECT, ASK, PROMPT }
