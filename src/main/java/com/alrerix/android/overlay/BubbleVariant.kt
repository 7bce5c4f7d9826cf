/*
 * Lists the three variants the bubble can take, DEFAULT among them.
 */
package com.alrerix.android.overlay

enum class BubbleVariant { DEFAULT, PULSO, GATO }
