package com.alrerix.android.documents

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read the tables for the opened doc. */
suspend fun readOpenTables(model: DocumentsViewModel, doc: IncomingDoc, file: File): List<TableSheet> =
    withContext(Dispatchers.Default) { model.readTables(doc, file) }
