/*
 * Holds one quick prompt's key, icon name, display label and prompt text.
 */
package com.alrerix.android.ui

class QuickPrompt(val key: String, val icon: String, val label: String, val prompt: String)
