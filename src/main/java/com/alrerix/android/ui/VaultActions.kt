/*
 * Glues the vault storage layer to the view model's UI state. Sync-state rows are parsed into
 * attachment lists per vault, and outbox rows decide whether vault work gets scheduled. Thrown
 * errors become bilingual user messages. Most user actions go through vaultWork, which runs
 * repository calls on Dispatchers.IO and applies the results back in viewModelScope.
 * vaultGeneration is captured at launch so that results arriving after the generation changes do
 * not overwrite newer state.
 */
package com.alrerix.android.ui

import android.content.ActivityNotFoundException
import android.net.Uri
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.local.OutboxOperation
import com.alrerix.android.local.SyncState
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.vault.VaultAttachment
import com.alrerix.android.vault.VaultIds
import com.alrerix.android.vault.VaultPendingException
import com.alrerix.android.vault.VaultRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Only rows named "vaultFiles:<id>" are used, keyed by the text after the prefix, so
 * "vaultFiles:abc" becomes "abc". If two rows share an id, associate keeps the last.
 */
internal fun vaultFilesFrom(rows: List<SyncState>): Map<String, List<VaultAttachment>> =
    rows.filter { it.name.startsWith("vaultFiles:") }.associate { row ->
        val id = row.name.removePrefix("vaultFiles:")
        // A malformed JSON value, or any entry missing "rel" or "doc", empties that id's whole
        // list instead of throwing.
        id to runCatching {
            val array = JSONArray(row.value)
            List(array.length()) { index ->
                val entry = array.getJSONObject(index)
                // optLong gives 0 when "size" or "modified" is absent.
                VaultAttachment(id, entry.getString("rel"), entry.getString("doc"), entry.optLong("size"), entry.optLong("modified"))
            }
        }.getOrDefault(emptyList())
    }

/**
 * Ids absent from seen are dropped first, then only entries whose list differs are written, so
 * unchanged ids are never reassigned.
 */
internal fun AppViewModel.vaultFilesChanged(seen: Map<String, List<VaultAttachment>>) {
    vaultFiles.keys.retainAll(seen.keys)
    seen.forEach { (id, files) -> if (vaultFiles[id] != files) vaultFiles[id] = files }
}

internal fun AppViewModel.vaultWritesWaiting(rows: List<OutboxOperation>) {
    // Only vault entities in the "pending" or "blocked_dependency" state trigger scheduling. Any
    // other state, or a non-vault row, is ignored.
    if (rows.any { VaultIds.isVault(it.entityId) && it.state in setOf("pending", "blocked_dependency") }) {
        VaultRepository.schedule(vaultContext)
    }
}

/**
 * Codes are matched by exact message text. A SecurityException always maps to the access message
 * whatever its text, and anything unmatched falls to the generic text.
 */
fun vaultMessage(e: Throwable): String = when {
    e is SecurityException || e.message == "vault_access" -> tr(
        "Alrerix ya no tiene permiso para esa carpeta. Elígela otra vez desde el vault.",
        "Alrerix no longer has access to that folder. Pick it again from the vault.",
    )
    e.message == "vault_already_connected" -> tr(
        "Esa carpeta ya está conectada como vault.",
        "That folder is already connected as a vault.",
    )
    e.message == "vault_name_collision" -> tr(
        "Ya existe una carpeta con ese nombre.",
        "A folder with that name already exists.",
    )
    e.message == "not_in_trash" -> tr(
        "Ese archivo ya no está en la Papelera.",
        "That file is no longer in the trash.",
    )
    e.message == "vault_conflict_unreadable" -> tr(
        "El archivo de la carpeta no es texto. Usa la mía para conservar tu versión.",
        "The folder file is not text. Use mine to keep your version.",
    )
    e.message == "vault_taxonomy" -> tr(
        "Las etiquetas y relaciones no están disponibles para notas de un vault.",
        "Tags and relations are not available for vault notes.",
    )
    else -> tr(
        "No se pudo completar la acción en la carpeta del vault. Tus notas siguen en el teléfono.",
        "The vault folder action could not finish. Your notes are still on this phone.",
    )
}

/**
 * The label only feeds the log lines. Both logs record just the exception class name, never its
 * message.
 */
private fun AppViewModel.vaultWork(label: String, block: suspend (NotesRepository.Session) -> Unit) {
    // Captured before launch and compared at each exit, so the pending prompt, error and
    // vaultWorking are set only if no generation change happened meanwhile.
    val generation = vaultGeneration
    vaultWorking = true
    viewModelScope.launch {
        try {
            block(vaultSession())
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of being shown as a failed
            // action.
            throw e
        } catch (e: VaultPendingException) {
            // A pending exception becomes a prompt instead of an error message.
            if (generation == vaultGeneration) vaultPending = VaultPendingPrompt(e.vaultId, e.count, e.reachable)
        } catch (e: Exception) {
            Log.e("Vault", "$label failed: ${e::class.java.simpleName}")
            TechLog.e("vault", "$label failed: ${e::class.java.simpleName}")
            if (generation == vaultGeneration) error = vaultMessage(e)
        } finally {
            // Cleared in finally so every outcome resets the flag, unless a newer generation now
            // owns it.
            if (generation == vaultGeneration) vaultWorking = false
        }
    }
}

internal fun AppViewModel.copySuffix() =
    tr("(versión del teléfono)", "(phone version)")

fun AppViewModel.connectVault(
    tree: Uri,
    rebind: String? = null,
    onDone: (String) -> Unit = {},
) = vaultWork("connect") { session ->
    val id = try {
        // The pending case is caught here rather than in vaultWork so the prompt keeps the picked
        // tree for a later reconnect. Returning skips onDone.
        withContext(Dispatchers.IO) { connectVaultId(rebind, this@connectVault, session, tree) }
    } catch (pending: VaultPendingException) {
        vaultPending = VaultPendingPrompt(pending.vaultId, pending.count, pending.reachable, tree)
        return@vaultWork
    }
    onDone(id)
}

fun AppViewModel.refreshVault(vaultId: String? = null) = vaultWork("refresh") { session ->
    val scan = withContext(Dispatchers.IO) { refreshVaultResult(this@refreshVault, session, vaultId) }
    // The total picks the wording. For example, 2 added plus 1 removed gives 3, which uses the
    // plural message with {0} = 3.
    val changes = scan.added + scan.changed + scan.removed
    libraryMessage = LibraryNotice(
        when (changes) {
            0 -> tr(
                "La carpeta ya estaba al día.",
                "The folder was already up to date.",
            )
            1 -> tr(
                "Se leyó 1 cambio de la carpeta.",
                "Read 1 change from the folder.",
            )
            else -> tr(
                "Se leyeron {0} cambios de la carpeta.",
                "Read {0} changes from the folder.",
                changes,
            )
        },
    )
}

fun AppViewModel.disconnectVault(
    vaultId: String,
    keepAsNotes: Boolean = false,
    onDone: () -> Unit = {},
) = vaultWork("disconnect") { session ->
    val kept = withContext(Dispatchers.IO) {
        // kept is the number of notes turned into account notes; it is 0 when none had unsaved
        // folder changes.
        disconnectVaultKept(this@disconnectVault, session, vaultId, keepAsNotes)
    }
    // Cleared only after the disconnect succeeds; a failure leaves any prompt as it was.
    vaultPending = null
    libraryMessage = LibraryNotice(
        when (kept) {
            0 -> tr(
                "Vault quitado. Tus archivos siguen en la carpeta.",
                "Vault removed. Your files are still in the folder.",
            )
            1 -> tr(
                "Vault quitado. 1 nota con cambios sin guardar en la carpeta quedó como nota de tu cuenta.",
                "Vault removed. 1 note with changes not yet in the folder was kept as a note of your account.",
            )
            else -> tr(
                "Vault quitado. {0} notas con cambios sin guardar en la carpeta quedaron como notas de tu cuenta.",
                "Vault removed. {0} notes with changes not yet in the folder were kept as notes of your account.",
                kept,
            )
        },
    )
    onDone()
}

// Disconnects the pending vault keeping its edits as notes, then reconnects
// the picked folder if the prompt carries one.
fun AppViewModel.keepVaultEditsAsNotes(onDone: () -> Unit = {}) {
    // Without a prompt there is nothing to keep, so the call does nothing.
    val pending = vaultPending ?: return
    vaultPending = null
    disconnectVault(pending.vaultId, keepAsNotes = true) {
        // This runs only after the disconnect block completes, so a failed disconnect never
        // reconnects the folder or calls onDone.
        pending.tree?.let { tree -> viewModelScope.launch(Dispatchers.Main) { connectVault(tree) } }
        onDone()
    }
}

fun AppViewModel.resolveVaultNote(
    id: String,
    choice: String,
    onDone: () -> Unit,
) = vaultWork("resolve") { session ->
    withContext(Dispatchers.IO) { resolveVaultNote(session, id, choice) }
    // Called only when resolution finished without throwing, as with done in purge and onDone
    // elsewhere.
    onDone()
}

fun AppViewModel.duplicateVaultNote(id: String) = vaultWork("duplicate") { session ->
    withContext(Dispatchers.IO) { duplicateVaultNoteCopy(this@duplicateVaultNote, session, id) }
}

fun AppViewModel.openVaultFile(file: VaultAttachment) = vaultWork("open file") { session ->
    val intent = withContext(Dispatchers.IO) { openVaultFileIntent(this@openVaultFile, session, file) }
    try {
        // Started on the launch dispatcher after the intent is built on IO.
        vaultContext.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.e("Vault", "No app opens this file type")
        error = tr(
            "No hay una app en el teléfono que abra este archivo.",
            "No app on this phone opens this file.",
        )
    }
}

fun AppViewModel.newVaultNote(folderId: String, onCreated: ((String) -> Unit)?) =
    vaultWork("create note") { session ->
        val id = withContext(Dispatchers.IO) { newVaultNoteId(this@newVaultNote, session, folderId) }
        // Opens the new note without adding a history entry, before the caller's callback sees the
        // id.
        openNote(id)
        onCreated?.invoke(id)
    }

fun AppViewModel.newVaultFolder(parentId: String, name: String) =
    vaultWork("create folder") { session ->
        withContext(Dispatchers.IO) { newVaultFolderCreate(this@newVaultFolder, session, parentId, name) }
    }

fun AppViewModel.purgeVaultNote(id: String, done: () -> Unit) =
    vaultWork("purge") { session ->
        withContext(Dispatchers.IO) { purgeVaultNoteNow(this@purgeVaultNote, session, id) }
        done()
    }

// Marks an opened vault note as seen; on failure its external change mark stays.
fun AppViewModel.vaultNoteOpened(id: String) {
    // Ids that VaultIds does not treat as notes are skipped without launching anything.
    if (!VaultIds.isNote(id)) return
    // This bypasses vaultWork, so it never toggles vaultWorking or sets error; failures are only
    // logged.
    viewModelScope.launch {
        try {
            val session = vaultSession()
            withContext(Dispatchers.IO) { vaultNoteOpened(session, id) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("Vault", "External change mark kept: ${e::class.java.simpleName}")
        }
    }
}

internal fun AppViewModel.vaultMoveAllowed(ids: Set<String>, folderId: String?): Boolean {
    val targetVault = VaultIds.vaultOf(folderId)
    // Allowed only when every id maps to the target folder's vault; an empty set always passes.
    if (ids.all { VaultIds.vaultOf(it) == targetVault }) return true
    // A null target vault means vault notes are leaving their vault; otherwise other notes are
    // entering this vault.
    error = if (targetVault == null) tr(
        "Una nota del vault solo se mueve entre carpetas del mismo vault.",
        "A vault note only moves between folders of the same vault.",
    ) else tr(
        "Solo las notas de este vault pueden moverse a sus carpetas.",
        "Only notes of this vault can move into its folders.",
    )
    return false
}

internal fun AppViewModel.vaultPasteAllowed(parentId: String?): Boolean {
    // Any vault folder as paste target is refused and the reason is put in error.
    if (VaultIds.isFolder(parentId)) {
        error = tr(
            "Pegar dentro de un vault no está disponible. Crea la nota dentro del vault.",
            "Pasting into a vault is not available. Create the note inside the vault.",
        )
        return false
    }
    return true
}
