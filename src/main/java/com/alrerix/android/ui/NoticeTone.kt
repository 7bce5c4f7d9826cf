/*
 * Lists three notice tones: Attention, Info and Error.
 */
package com.alrerix.android.ui

enum class NoticeTone { Attention, Info, Error }
