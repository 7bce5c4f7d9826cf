/*
 * Reasons an insertion is refused, one per check that failed.
 */
package com.alrerix.android.overlay

enum class InsertRefusal { FIELD_CHANGED, CONTENT_CHANGED, SELECTION_CHANGED, UNSUPPORTED, UNVERIFIABLE, ALREADY_ATTEMPTED }
