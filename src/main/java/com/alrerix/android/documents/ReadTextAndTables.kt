package com.alrerix.android.documents

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read the document's text + tables in the background. */
suspend fun readTextAndTables(model: DocumentsViewModel, file: File, doc: IncomingDoc): Pair<String, List<TableSheet>> =
    withContext(Dispatchers.Default) { model.readText(file) to model.readTables(doc, file) }
