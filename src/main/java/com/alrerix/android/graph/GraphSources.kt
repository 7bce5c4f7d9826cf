/*
 * Decides which graph nodes a source keeps, using only fields already on each GraphNode. A source
 * is either a fixed name or the vault prefix followed by an id. `valid` accepts both forms,
 * `contains` tests one node, and `count` reuses `contains` to size a row. Rows are the fixed phone
 * sources in display order, followed by the vault ids carried by the data's top-level vault
 * folders, so a vault row appears only when such a folder exists.
 */
package com.alrerix.android.graph

/**
 * Graph sources — pure. A source selects which nodes survive the filter for the open hub. All
 * filtering happens client-side over the locally assembled `GraphData`.
 */
object GraphSources {
    const val ALL = "all"
    const val NOTES = "notes"
    const val TAGS = "tags"
    const val TASKS = "tasks"
    const val LEADS = "leads"
    const val TRANSCRIPTIONS = "transcriptions"
    const val IMPORTS = "imports"
    const val MANUAL = "manual"
    const val DRIVE = "drive"
    /** Prefix for a per-vault source (`vault:<id>`). */
    const val VAULT = "vault:"

    /** The sources listed on the phone, in display order. */
    val phone: List<String> = listOf(
        ALL, NOTES, TASKS, LEADS, TRANSCRIPTIONS, IMPORTS, MANUAL,
    )

    /** Whether [source] names a known source or a per-vault source. */
    fun valid(source: String): Boolean =
        source in setOf(ALL, NOTES, TASKS, LEADS, TRANSCRIPTIONS, IMPORTS, MANUAL, TAGS, DRIVE) || isVault(source)

    /**
     * The length check rejects the bare prefix: "vault:" is not a vault source, while "vault:a1"
     * is. Null is never a vault.
     */
    fun isVault(source: String?): Boolean =
        source != null && source.startsWith(VAULT) && source.length > VAULT.length

    /** Per-vault source ids present in a graph, one per top-level vault folder. */
    fun vaults(data: GraphData): List<String> =
        data.nodes.filter { it.kind == GraphKind.Folder && it.parent == null && isVault(it.source) }
            .mapNotNull { it.source }
            .distinct()

    /** Every open collection present in the local data. */
    fun rows(data: GraphData): List<String> = phone + vaults(data)

    /** A vault's top-level folder node, or null. */
    fun vaultRoot(data: GraphData, source: String): GraphNode? =
        data.nodes.find { it.kind == GraphKind.Folder && it.parent == null && it.source == source }

    /** Notes, transcriptions, folders and vault roots. */
    private fun noteSide(node: GraphNode): Boolean =
        node.kind == GraphKind.Note || node.kind == GraphKind.Transcription ||
            node.reference == "folder" ||
            node.kind == GraphKind.Folder && isVault(node.source)

    /** Does [node] belong to [source]? */
    fun contains(source: String, node: GraphNode): Boolean = when (source) {
        // Every named branch admits tag nodes, so tags stay beside their members; only the vault
        // fallback drops them, unless a tag carries that vault source. MANUAL keeps notes with no
        // source or the manual source, so a note from "reader" is left out here but kept by
        // IMPORTS.
        MANUAL -> node.kind == GraphKind.Tag || node.reference == "folder" ||
            node.kind == GraphKind.Note && (node.source == null || node.source == MANUAL)
        ALL -> true
        TAGS -> node.kind == GraphKind.Tag
        LEADS -> node.kind == GraphKind.Tag || node.kind == GraphKind.Card || node.reference == "flow"
        // Since noteSide accepts vault root folders and any node referencing "folder", vault trees
        // also show under NOTES.
        NOTES -> node.kind == GraphKind.Tag || noteSide(node)
        TASKS -> node.kind == GraphKind.Tag || node.kind == GraphKind.Task || node.reference == "task-project"
        TRANSCRIPTIONS -> node.kind == GraphKind.Tag || node.kind == GraphKind.Transcription ||
            node.reference == "folder"
        // Kotlin's && binds tighter than ||, so the "reader" check applies only to noteSide nodes;
        // tags and folder references pass whatever their source.
        IMPORTS -> node.kind == GraphKind.Tag || node.reference == "folder" ||
            noteSide(node) && node.source == "reader"
        else -> isVault(source) && node.source == source
    }

    /** Count for a row, excluding tags and folders. */
    fun count(data: GraphData, source: String): Int =
        data.nodes.count { it.kind != GraphKind.Tag && it.kind != GraphKind.Folder && contains(source, it) }
}
