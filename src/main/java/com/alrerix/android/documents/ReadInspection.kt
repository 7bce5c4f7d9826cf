/*
 * Inspects the file using the incoming document's declared type.
 */
package com.alrerix.android.documents

import java.io.File

internal suspend fun readInspection(file: File, doc: IncomingDoc) = inspectDocument(file, doc.type)
