/*
 * Names the two audio sides a meeting hears: others and mic.
 */
package com.alrerix.android.meeting

enum class Voice { OTHERS, MIC }
