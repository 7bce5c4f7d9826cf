/*
 * Derives a file's document key by delegating to documentKey.
 */
package com.alrerix.android.documents

import java.io.File

private suspend fun documentKeyOf(file: File) = documentKey(file)
