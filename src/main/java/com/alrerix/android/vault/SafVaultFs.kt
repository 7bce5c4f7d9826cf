/*
 * Runs vault operations against a Storage Access Framework tree through ContentResolver and
 * DocumentsContract, with each id being a document id inside the tree. Queries share one
 * projection, and Cursor.entry reads its columns by position. Create and rename return a fresh
 * stat of the resulting document, so callers see what the provider actually stored. Absent
 * provider results become exceptions, except in stat and canRename, which return null or false.
 */
package com.alrerix.android.vault

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import java.io.FileNotFoundException

/** `VaultFs` backed by the Storage Access Framework tree: document ids are the tree document ids. */
class SafVaultFs(private val resolver: ContentResolver, val tree: Uri) : VaultFs {
    override val root: String = DocumentsContract.getTreeDocumentId(tree)
    /**
     * Cursor.entry depends on this order: id, name, MIME type, modified, size at indexes 0 to 4.
     */
    private val columns = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        DocumentsContract.Document.COLUMN_SIZE,
    )

    private fun uri(id: String): Uri = DocumentsContract.buildDocumentUriUsingTree(tree, id)

    private fun Cursor.entry(): VaultFs.Entry {
        val id = getString(0)
        val name = getString(1) ?: ""
        // Any MIME type other than the directory type counts as a file.
        val dir = getString(2) == DocumentsContract.Document.MIME_TYPE_DIR
        // Null modified or size columns become 0, the same value used for directory sizes.
        val modified = if (isNull(3)) 0L else getLong(3)
        val size = if (isNull(4)) 0L else getLong(4)
        return VaultFs.Entry(id, name, dir, modified, size)
    }

    override fun list(dir: String): List<VaultFs.Entry> = listFully(dir).first

    /** Fail-closed listing: a missing cursor throws; the listing counts as complete only when the
     *  provider is not still loading and reported no error. */
    override fun listFully(dir: String): Pair<List<VaultFs.Entry>, Boolean> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dir)
        val cursor = resolver.query(children, columns, null, null, null)
            ?: throw SecurityException("vault_access")
        cursor.use {
            // Extras carry the provider's loading and error flags for this listing.
            val extras = it.extras
            val entries = buildList { while (it.moveToNext()) add(it.entry()) }
            // For example, a provider still loading returns its partial rows with complete set to
            // false.
            val complete = !extras.getBoolean(DocumentsContract.EXTRA_LOADING) &&
                !extras.containsKey(DocumentsContract.EXTRA_ERROR)
            return entries to complete
        }
    }

    /**
     * The exceptions below are all mapped to null, so null means missing or inaccessible alike.
     */
    override fun stat(id: String): VaultFs.Entry? = try {
        resolver.query(uri(id), columns, null, null, null).use { c ->
            if (c != null && c.moveToFirst()) c.entry() else null
        }
    } catch (e: FileNotFoundException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: SecurityException) {
        null // best-effort existence probe
    }

    /**
     * A null stream from the resolver becomes IllegalArgumentException.
     */
    override fun read(id: String): ByteArray =
        resolver.openInputStream(uri(id))?.use { it.readBytes() }
            ?: throw IllegalArgumentException("vault_read")

    override fun write(id: String, bytes: ByteArray) {
        // "wt" truncates the document before writing.
        resolver.openOutputStream(uri(id), "wt")?.use { out ->
            out.write(bytes)
            out.flush()
        } ?: throw IllegalArgumentException("vault_write")
    }

    override fun createFile(dir: String, name: String): VaultFs.Entry {
        val doc = DocumentsContract.createDocument(
            resolver, uri(dir), "application/octet-stream", name
        ) ?: throw IllegalArgumentException("vault_create")
        // The document is re-queried so the entry reflects the provider's name and metadata; if it
        // cannot be seen, creation counts as failed.
        return stat(DocumentsContract.getDocumentId(doc)) ?: throw IllegalArgumentException("vault_create")
    }

    override fun createDir(dir: String, name: String): VaultFs.Entry {
        val doc = DocumentsContract.createDocument(
            resolver, uri(dir), DocumentsContract.Document.MIME_TYPE_DIR, name
        ) ?: throw IllegalArgumentException("vault_create")
        return stat(DocumentsContract.getDocumentId(doc)) ?: throw IllegalArgumentException("vault_create")
    }

    override fun rename(id: String, name: String): VaultFs.Entry {
        // The provider MAY return a different document id after rename; use the returned id authoritatively.
        val renamed = DocumentsContract.renameDocument(resolver, uri(id), name)
        // A null result from renameDocument means the rename failed.
        val newId = renamed?.let { DocumentsContract.getDocumentId(it) }
            ?: throw IllegalArgumentException("vault_rename")
        return stat(newId) ?: throw IllegalArgumentException("vault_rename")
    }

    override fun delete(id: String) {
        if (!DocumentsContract.deleteDocument(resolver, uri(id))) {
            throw IllegalStateException("vault_delete")
        }
    }

    override fun canRename(id: String): Boolean = try {
        // Reads only the flags column; any exception, a missing cursor or an empty cursor all
        // yield false.
        resolver.query(uri(id), arrayOf(DocumentsContract.Document.COLUMN_FLAGS), null, null, null).use { c ->
            c != null && c.moveToFirst() &&
                (c.getInt(0) and DocumentsContract.Document.FLAG_SUPPORTS_RENAME) != 0
        }
    } catch (e: Exception) {
        false
    }

    /**
     * Exposes the tree-scoped document URI for use outside this class.
     */
    fun documentUri(id: String): Uri = uri(id)
}
