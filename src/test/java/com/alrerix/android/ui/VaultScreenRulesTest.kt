/*
 * Checks the pure decision functions behind the vault screens by feeding them hand-built sync
 * rows, folders, notes and exceptions. vaultFilesFrom turns SyncState rows into per-vault
 * attachment lists. vaultRoot and vaultNotes match folders and notes to a vault through ids that
 * VaultIds builds. vaultExternal reads a note's metadata JSON. vaultMessage turns exceptions into
 * messages. Every test is self-contained and shares only the fixed account scope.
 */
package com.alrerix.android.ui

import android.app.Application
import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.SyncState
import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note
import com.alrerix.android.vault.VaultAttachment
import com.alrerix.android.vault.VaultIds
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * What the vault screens decide: which attachments a vault lists, which vault owns a folder,
 * which notes it holds, when a note changed outside the app, and which message a failure shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class VaultScreenRulesTest {
    /**
     * One account scope serves every row, so the rows differ only in key and value.
     */
    private val scope = AccountScope("user", "env")

    @Test
    fun attachmentsComeFromTheVaultFilesRowsOnly() {
        // The second entry has no size or modified field, and the expected list below shows both
        // read as 0.
        val files = JSONArray()
            .put(JSONObject().put("rel", "img/a.png").put("doc", "d1").put("size", 12).put("modified", 5))
            .put(JSONObject().put("rel", "b.pdf").put("doc", "d2"))
        // The cursor:notes row holds valid file JSON under a key without the vaultFiles: prefix.
        // Its absence from the result keys shows that the key picks the rows, not the content. The
        // vault id is the text after the prefix, so vaultFiles:v1 gives v1.
        val rows = listOf(
            SyncState(scope, "vaultFiles:v1", files.toString()),
            SyncState(scope, "vaultFiles:v2", JSONArray().put(JSONObject().put("rel", "x")).toString()),
            SyncState(scope, "vaultFiles:v3", "not json"),
            SyncState(scope, "cursor:notes", files.toString()),
        )
        val byVault = vaultFilesFrom(rows)
        // The row that is not JSON still yields its vault key, with an empty list rather than no
        // entry.
        assertEquals(setOf("v1", "v2", "v3"), byVault.keys)
        // Entries keep their file order, and a present size and modified (12 and 5) carry straight
        // through.
        assertEquals(
            listOf(VaultAttachment("v1", "img/a.png", "d1", 12, 5), VaultAttachment("v1", "b.pdf", "d2", 0, 0)),
            byVault["v1"],
        )
        // An entry without its document, or a row that is not JSON, empties that vault's list.
        assertEquals(emptyList<VaultAttachment>(), byVault["v2"])
        assertEquals(emptyList<VaultAttachment>(), byVault["v3"])
    }

    @Test
    fun aFolderBelongsToTheVaultWhoseRootCarriesItsId() {
        val root = Folder(VaultIds.root("v1"), "Notes", null, vault = true, vaultId = "v1")
        val other = Folder(VaultIds.root("v2"), "Other", null, vault = true, vaultId = "v2")
        val plain = Folder("f", "Work", null)
        // The matching root is listed last, so the lookup has to pass the other vault's root and a
        // plain folder before it finds it.
        val folders = listOf(plain, other, root)
        // A nested folder id for v1 resolves to v1's root even though no Folder with that id is in
        // the list.
        assertEquals(root, vaultRoot(folders, VaultIds.folder("v1", "projects/2026")))
        assertNull(vaultRoot(folders, "f"))
        // A vault id with no root in the list gives null, just as a plain folder id does.
        assertNull(vaultRoot(folders, VaultIds.folder("v9", "x")))
        val notes = listOf(
            Note(VaultIds.note("v1", "a.md"), "a", "", null),
            Note(VaultIds.note("v2", "b.md"), "b", "", null),
            Note("n", "n", "", null),
        )
        // Only the note whose id VaultIds.note built for v1 is kept; the other vault's note and
        // the plain note are dropped.
        assertEquals(listOf("a"), vaultNotes(notes, "v1").map { it.title })
    }

    @Test
    fun onlyAnExternalMarkInTheVaultMetadataCountsAsChangedOutside() {
        // Every note here has the same vault id and title, so only the metadata string varies.
        fun note(metadata: String) = Note("vault:@v1:a.md", "a", "", null, metadata = metadata)
        assertTrue(vaultExternal(note("""{"vault":{"external":true}}""")))
        assertFalse(vaultExternal(note("""{"vault":{"editedHere":true}}""")))
        // An external key at the top level, outside the vault object, does not count.
        assertFalse(vaultExternal(note("""{"external":true}""")))
        assertFalse(vaultExternal(note("not json")))
    }

    @Test
    fun failuresMapToTheirMessages() {
        val access = vaultMessage(IllegalStateException("vault_access"))
        // Lost permission reads the same whatever the exception says.
        assertEquals(access, vaultMessage(SecurityException("denied")))
        val generic = vaultMessage(IllegalStateException("boom"))
        assertNotEquals(access, generic)
        val known = listOf("vault_already_connected", "vault_name_collision", "not_in_trash", "vault_conflict_unreadable", "vault_taxonomy")
            .map { vaultMessage(IllegalStateException(it)) }
        // The set holds the five known messages plus access and generic. Size 7 minus 2 equals 5
        // only if all seven messages differ from one another.
        assertEquals(known.size, (known + access + generic).toSet().size - 2)
        // An exception with no message at all falls back to the generic text.
        assertEquals(generic, vaultMessage(RuntimeException()))
    }
}
