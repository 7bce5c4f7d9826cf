/*
 * Reads slides by handing the file straight to readPptx.
 */
package com.alrerix.android.documents

import java.io.File

private suspend fun readSlides(file: File) = readPptx(file)
