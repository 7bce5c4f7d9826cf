/*
 * Names the capture routes offered from the library and the capture menu. They are the library
 * text keys themselves, so each route also carries its label.
 */
package com.alrerix.android.ui

/** A capture route chosen from the library: one of the library text keys, such as Dictate. */
typealias LibraryLabel = L
