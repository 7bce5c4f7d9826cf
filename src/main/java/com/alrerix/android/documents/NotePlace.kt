/*
 * Three nullable fields, compared and copied by value as a data class.
 */
package com.alrerix.android.documents

data class NotePlace(val slot: String?, val anchor: Int?, val baseHash: String?)
