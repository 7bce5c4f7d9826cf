/*
 * Turns the registered vaults' folders and notes in the local store into graph input. read keeps
 * only non-archived items whose ids resolve to a registered vault. It builds each note's wikilinks
 * and reference hrefs from its body projection. The caller owns the cache, which maps body refs to
 * parsed Links and is pruned to this pass's refs, so reusing one map across calls skips reparsing.
 */
package com.alrerix.android.graph

import android.util.Log
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.vault.VaultIds
import com.alrerix.android.vault.VaultSource
import com.alrerix.android.vault.vaultSources
import org.json.JSONObject

/**
 * Folds the registered vaults' folders and notes into a [GraphInput].
 */
internal object GraphVaults {

    /** Source tag for the items of the given vault. */
    fun source(vaultId: String): String = "vault:$vaultId"

    /**
     * Reads the non-archived folders and notes that belong to a registered vault.
     *
     * Link targets parsed from note bodies are kept in [cache] by body ref; a body that
     * cannot be parsed is drawn without links.
     */
    fun read(
        store: LocalNotesStore,
        cache: MutableMap<String, Links> = HashMap(),
    ): GraphInput {
        val framework = store.vaultSources().associateBy { it.vaultId }
        // With no registered vaults nothing can match, so folders and notes are never read from
        // the store.
        if (framework.isEmpty()) return GraphInput()
        val folders = store.dao.folders().filter { !it.archived && it.id.inVault(framework) }
        // Collects every body ref seen in this pass so the cache can be pruned afterwards.
        val retained = HashSet<String>()
        val notes = store.dao.notes().filter { !it.archived && it.id.inVault(framework) }
            .map { note ->
                val links = note.bodyRef?.let { ref ->
                    retained += ref
                    // A body is read and parsed only when its ref is missing from the cache. An
                    // unreadable body is cached as empty Links too, so it is not retried while the
                    // ref stays in use.
                    cache.getOrPut(ref) {
                        runCatching { BodyCodec.projection(store.body(ref)) }
                            .map { body ->
                                val external = body.optJSONArray("internalReferences")
                                val links = body.optJSONArray("links")
                                Links(
                                    (0 until (links?.length() ?: 0)).map { body.getJSONArray("links").getString(it) },
                                    (0 until (external?.length() ?: 0))
                                        .map { external!!.getJSONObject(it).optString("href") }
                                        .filter { it.isNotEmpty() },
                                )
                            }
                            .getOrElse { error ->
                                Log.w("AlrerixGraph", "Vault note body unreadable, drawn without its links", error)
                                Links(emptyList(), emptyList())
                            }
                    }
                }
                // This is never null here, because the filter kept only ids that resolve to a
                // registered vault.
                val vaultId = VaultIds.vaultOf(note.id)!!
                GraphInput.Note(
                    note.id,
                    note.title,
                    note.folderId,
                    source(vaultId),
                    links?.wikilinks ?: emptyList(),
                    links?.references ?: emptyList(),
                    note.updatedAt,
                    textSize(note.metadata),
                )
            }
        // Drops cache entries for body refs no listed note uses any more.
        cache.keys.retainAll(retained)
        return GraphInput(
            notes = notes,
            folders = folders.map { folder ->
                val vault = framework.getValue(VaultIds.vaultOf(folder.id)!!)
                // A vault's root folder gets no parent, and its last flag follows vault.access.
                // Every other folder keeps its parentId and gets true.
                val isRoot = folder.id == VaultIds.root(vault.vaultId)
                GraphInput.Folder(
                    folder.id,
                    folder.name,
                    if (isRoot) null else folder.parentId,
                    source(vault.vaultId),
                    !isRoot || vault.access,
                )
            },
        )
    }

    private fun String.inVault(framework: Map<String, VaultSource>): Boolean {
        val id = VaultIds.vaultOf(this)
        return id != null && id in framework
    }

    private fun textSize(metadata: String): Long? = runCatching {
        // Unparseable metadata and non-positive sizes both give null. For example,
        // {"vault":{"size":1200}} gives 1200, and {"vault":{"size":0}} gives null.
        JSONObject(metadata).optJSONObject("vault")?.optLong("size")?.takeIf { it > 0 }
    }.getOrNull()

    /** Wikilink targets and non-empty internal reference hrefs parsed from a note body. */
    class Links(val wikilinks: List<String>, val references: List<String>)
}
