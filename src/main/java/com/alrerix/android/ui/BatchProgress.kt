/*
 * Reports a batch's progress by counting each file's outcome, and recomputes every count from the
 * files list on each read. done is derived from pending. reasons groups only the failed files by a
 * reason key, and uses other when a file has no code.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.ClientFailure

// Progreso por archivo de un lote, con el resultado y el código de cada uno.
data class BatchProgress(val files: List<BatchFile>) {
    val total: Int get() = files.size
    val pending: Int get() = files.count { it.outcome == BatchOutcome.Pending }
    /**
     * Every settled outcome counts as done, including failures and cancellations: 5 files with 2
     * pending gives done = 3.
     */
    val done: Int get() = total - pending
    val ok: Int get() = files.count { it.outcome == BatchOutcome.Done }
    val failed: Int get() = files.count { it.outcome == BatchOutcome.Failed }
    val noSpeech: Int get() = files.count { it.outcome == BatchOutcome.NoSpeech }
    val canceled: Int get() = files.count { it.outcome == BatchOutcome.Canceled }

    /** ¿Terminó todo el lote? Sin archivos no cuenta como terminado. */
    val finished: Boolean get() = total > 0 && pending == 0

    /** Errores agrupados por motivo → (motivo, cantidad), de mayor a menor cantidad. */
    val reasons: List<Pair<Int, Int>>
        get() = files.filter { it.outcome == BatchOutcome.Failed }
            .groupingBy { ClientFailure.reason(it.code ?: "other") }
            .eachCount()
            .entries.sortedByDescending { it.value }.map { it.key to it.value }

    /**
     * Returns the first file with this id, or null if none matches; duplicate ids resolve to the
     * earliest.
     */
    fun of(id: String): BatchFile? = files.firstOrNull { it.id == id }
}
