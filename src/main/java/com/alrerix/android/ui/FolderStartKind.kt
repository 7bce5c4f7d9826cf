/*
 * Lists the start states of a folder, including loading and error.
 */
package com.alrerix.android.ui

enum class FolderStartKind { Empty, Content, Filtered, Loading, Downloading, Unavailable, Error }
