/*
 * Hands each attachment map to vaultFilesChanged, but drops emissions once model.noteGeneration no
 * longer equals the generation captured at construction.
 */
package com.alrerix.android.ui

import com.alrerix.android.vault.VaultAttachment
import kotlinx.coroutines.flow.FlowCollector

internal class VaultFilesCollector(
    private val generation: Long,
    private val model: AppViewModel,
) : FlowCollector<Map<String, List<VaultAttachment>>> {
    override suspend fun emit(value: Map<String, List<VaultAttachment>>) {
        if (generation != model.noteGeneration) return
        model.vaultFilesChanged(value)
    }
}
