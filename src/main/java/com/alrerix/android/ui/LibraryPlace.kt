/*
 * Names three library scopes, All, Pinned and Unfiled, as a closed set of choices.
 */
package com.alrerix.android.ui

enum class LibraryPlace { All, Pinned, Unfiled }
