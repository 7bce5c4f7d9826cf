/*
 * Runs the vault pass as a WorkManager job on the IO dispatcher. It stops early under safe mode, a
 * different account scope or when there are no vault sources. Otherwise it cleans the vault
 * taxonomy, then re-walks the folders or flushes pending writes, depending on the "refresh" input.
 * The outcome maps to a Result: retry while vault operations wait in retry_wait or after an
 * unexpected error, and success after a lost folder permission. Failures post a bilingual
 * background notice.
 */
package com.alrerix.android.vault

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.diagnostics.SafeMode
import com.alrerix.android.flows.tr
import com.alrerix.android.net.NotesRepository
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background sweep of the vault folders.
 */
class VaultWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Safe mode holds this pass.
        if (SafeMode.holding) return@withContext Result.retry()

        // With no signed-in account the job ends as success, so WorkManager does not reschedule
        // it.
        val scope = NotesRepository.account(applicationContext)
            ?: return@withContext Result.success()
        // Only run for the account the work was scheduled for.
        if (scope.key() != inputData.getString("scope")) return@withContext Result.success()
        try {
            val store = NotesRepository.session(applicationContext).store
            if (store.vaultSources().isEmpty()) return@withContext Result.success()
            // The taxonomy is cleaned before both the refresh and the flush paths.
            store.cleanVaultTaxonomy()
            // A refresh re-walks the folder; otherwise pending writes are flushed.
            if (inputData.getBoolean("refresh", false)) {
                VaultRepository.refresh(applicationContext, store)
            } else {
                VaultRepository.flush(applicationContext, store)
            }
            // A non-null value means at least one vault operation is still in retry_wait after
            // this pass.
            if (store.vaultRetryAt() != null) {
                // Vault writes are still waiting for a retry.
                Notices.background(
                    applicationContext, "vault",
                    tr(
                        "No se pudo guardar en la carpeta del vault. Se vuelve a intentar solo " +
                            "y tus cambios siguen en el teléfono.",
                        "Could not save to the vault folder. It retries on its own and your " +
                            "changes are still on this phone.",
                    ),
                    IOException("vault_io"),
                )
                // A retry lets WorkManager run the pass again later to drain the waiting writes.
                Result.retry()
            } else {
                Result.success()
            }
        } catch (e: SecurityException) {
            Notices.background(
                applicationContext, "vault",
                tr(
                    "Android quitó el permiso a la carpeta de tu vault. Tus notas siguen en el teléfono.",
                    "Android removed access to your vault folder. Your notes are still on this phone.",
                ),
                e.toIOException(),
            )
            // A revoked folder permission ends as success, so the job is not retried while access
            // is gone. This catch must stay ahead of the general Exception catch, which would
            // otherwise swallow it.
            Result.success()
        } catch (e: Exception) {
            Notices.background(
                applicationContext, "vault",
                tr(
                    "No se pudo guardar en la carpeta del vault. Tus cambios siguen en el teléfono.",
                    "Could not save to the vault folder. Your changes are still on this phone.",
                ),
                e.toIOException(),
            )
            // Any other failure leaves local changes in place and asks WorkManager for a retry.
            Result.retry()
        }
    }

    /**
     * Only the exception's simple class name is passed on to the notice; its message and stack
     * trace are dropped.
     */
    private fun Throwable.toIOException() = IOException(javaClass.simpleName)
}
