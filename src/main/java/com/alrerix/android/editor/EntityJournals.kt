/*
 * Keeps one JSON journal of unsaved text per task or card, in a hashed folder per account under
 * the app's files folder, with hashed file names. file resolves a journal path and first moves an
 * older flat-path journal into place. writeAtomically replaces a journal through a synced temp
 * file and a rename. read yields Good or Damaged, and every Damaged journal goes through
 * quarantine. pending, tidy and forget each walk an account folder and use pendingOf to decide
 * whether a journal still holds text.
 */
package com.alrerix.android.editor

import android.content.Context
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.flows.tr
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Locale

/**
 * The on-disk journals that hold unsaved task and card text on this phone,
 * grouped in one folder per account. Journals that no longer decode are set
 * aside and voiced rather than deleted.
 */
object EntityJournals {
    // How long a journal may sit untouched before it is voiced or removed.
    const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

    private const val ROOT = "entity-journals"
    /**
     * Sits inside each account folder; journals lists only files, so this folder never shows up
     * among the journals it holds.
     */
    const val DAMAGED = "danados"

    /** A journal no longer decodes. */
    private object Damaged : Read
    private data class Good(val state: JSONObject) : Read
    private sealed interface Read

    /**
     * kind and id come from the journal's documentId split at its first colon; steps is true only
     * when the transactions array is present and non-empty.
     */
    data class Pending(
        val file: File,
        val kind: String,
        val id: String,
        val title: String,
        val text: String,
        val base: String,
        val steps: Boolean,
    )

    /**
     * Lowercase hex of SHA-256 over the UTF-8 bytes, always 64 characters, so folder and file
     * names never hold the raw account, kind or id.
     */
    private fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun root(context: Context) = File(context.filesDir, ROOT)

    /**
     * Only builds the path; the folder is created by writers.
     */
    fun folder(context: Context, account: String) = File(root(context), hash(account))

    /**
     * The journal of one entity of one account. A journal still sitting at the
     * older flat path directly under the root is moved to its place in the
     * account's folder.
     */
    fun file(context: Context, account: String, kind: String, id: String): File {
        // For kind "task" and id "7" the journal is hash("task|7").json inside the account's
        // folder, while the old name mixed the account into one hash directly under the root.
        val target = File(folder(context, account), hash("$kind|$id") + ".json")
        val legacy = File(root(context), hash("$account|$kind|$id") + ".json")
        // Migration runs only when no target exists yet, so a newer journal is never overwritten
        // and the legacy file is then left where it is.
        if (legacy.isFile && !target.exists()) {
            target.parentFile?.mkdirs()
            // If renameTo fails, copy-then-delete is tried, and its failures are swallowed; the
            // target path is returned either way.
            if (!legacy.renameTo(target)) runCatching {
                legacy.copyTo(target)
                legacy.delete()
            }
        }
        return target
    }

    /**
     * A missing folder gives an empty list; ".json.tmp" files fall out by their extension.
     */
    private fun journals(dir: File): List<File> =
        dir.listFiles()?.filter { it.isFile && it.name.endsWith(".json") }.orEmpty()

    /**
     * Any failure, including an unreadable or non-JSON file, counts as Damaged.
     */
    private fun read(file: File): Read =
        runCatching { Good(JSONObject(file.readText())) }.getOrDefault(Damaged)

    /**
     * Write a journal as one atomic unit: the prior file stays intact until
     * the complete replacement is on disk and synced, and the directory entry
     * is then forced so the rename is durable.
     */
    fun writeAtomically(file: File, text: String) {
        file.parentFile?.mkdirs()
        // The temp name ends in ".tmp", so journals never picks up a half-written file.
        val temp = File(file.parentFile, "${file.name}.tmp")
        FileOutputStream(temp).use {
            it.write(text.toByteArray())
            // Content is synced before the rename, so the rename never exposes partial text.
            it.fd.sync()
        }
        // On failure the temp file stays behind and the old journal is untouched.
        if (!temp.renameTo(file)) throw IllegalStateException("journal_not_written")
        // Forcing the directory is best effort; errors are ignored.
        runCatching {
            FileChannel.open(file.parentFile!!.toPath(), StandardOpenOption.READ).use { it.force(true) }
        }
    }

    /**
     * A journal that does not decode is moved aside into a folder beside it
     * and voiced. It stays on the device.
     */
    fun quarantine(context: Context?, file: File) {
        val quarantine = File(file.parentFile, DAMAGED)
        quarantine.mkdirs()
        // The millisecond suffix keeps repeated set-asides of the same journal from colliding.
        val aside = File(quarantine, "${file.nameWithoutExtension}-${System.currentTimeMillis()}.json")
        // If both the move and the copy fail, the file stays put and is read as Damaged again on
        // the next scan.
        if (!file.renameTo(aside)) runCatching { file.copyTo(aside); file.delete() }
        if (context != null) Notices.init(context)
        // Any language other than Spanish gets the English text.
        val english = (context?.resources?.configuration?.locales?.get(0)?.language
            ?: Locale.getDefault().language) != "es"
        Notices.add(
            Notices.Level.WARNING,
            tr(english, "No se pudo leer un texto guardado de una tarea o tarjeta", "A saved text of a task or card could not be read"),
            tr(english, "Quedó apartado en este teléfono, sin borrarse.", "It was set aside on this phone, not deleted."),
        )
    }

    /**
     * Returns null when EntityBodyJournal.pendingIn finds nothing pending. A documentId of
     * "card:42" gives kind "card" and id "42"; without a colon both kind and id are the whole
     * string.
     */
    private fun pendingOf(state: JSONObject, file: File): Pending? {
        if (!EntityBodyJournal.pendingIn(state)) return null
        val documentId = state.optString("documentId")
        return Pending(
            file = file,
            kind = documentId.substringBefore(':'),
            id = documentId.substringAfter(':'),
            title = state.optString("title"),
            text = state.optString("text"),
            base = state.optString("base"),
            steps = state.optJSONArray("transactions")?.length()?.let { it > 0 } == true,
        )
    }

    /** The unsaved entity texts one sign-in has on this phone, each journal separately. */
    fun pending(context: Context, account: String): List<Pending> =
        journals(folder(context, account)).mapNotNull { file ->
            when (val read = read(file)) {
                // Damaged journals are set aside as a side effect and left out of the result.
                Damaged -> { quarantine(context, file); null }
                is Good -> pendingOf(read.state, file)
            }
        }

    /** Settle one entity's journal with its pending text. */
    fun settle(p: Pending) {
        // Rebuilds the "kind:id" document id and passes a callback that does nothing.
        EntityBodyJournal("${p.kind}:${p.id}", p.title, p.file, p.base) {}
            .saved(p.text)
    }

    /**
     * Cleans up the journals of other accounts and voices journals of this
     * account that sat untouched longer than [MAX_AGE_MS]; a journal's age is
     * taken from its own modification time.
     */
    fun tidy(context: Context, account: String, now: Long = System.currentTimeMillis()) {
        val live = folder(context, account)
        // Folders of other accounts: journals with nothing pending are removed,
        // damaged ones set aside, and the folder is removed if it ends up empty.
        root(context).listFiles()?.filter { it.isDirectory && it != live }?.forEach { other ->
            for (file in journals(other)) {
                when (val read = read(file)) {
                    Damaged -> quarantine(context, file)
                    is Good -> if (pendingOf(read.state, file) == null) file.delete()
                }
            }
            // delete only removes an empty folder, so one that still holds pending journals or a
            // set-aside folder stays.
            other.delete()
        }
        for (file in journals(live)) {
            // MAX_AGE_MS is 2,592,000,000 ms (30 days); a journal last touched 29 days ago is
            // skipped without being read.
            if (now - file.lastModified() <= MAX_AGE_MS) continue
            val read = read(file)
            if (read is Damaged) { quarantine(context, file); continue }
            // The cast holds because Damaged was handled just above.
            val state = (read as Good).state
            val pending = pendingOf(state, file)
            when {
                pending == null -> file.delete()
                // Voiced once: the journal is marked so the notice is not repeated.
                !state.optBoolean("flagged") -> {
                    Notices.init(context)
                    val english = context.resources.configuration.locales[0].language != "es"
                    val task = pending.kind == "task"
                    Notices.add(
                        Notices.Level.WARNING,
                        if (task) tr(english, "Texto sin guardar en la tarea «{0}»", "Unsaved text in the task \"{0}\"", pending.title)
                        else tr(english, "Texto sin guardar en la tarjeta «{0}»", "Unsaved text in the card \"{0}\"", pending.title),
                        (if (task) tr(english, "Se conserva en este teléfono. Abre la tarea para guardarlo o compararlo.", "It stays on this phone. Open the task to save it or compare it.")
                        else tr(english, "Se conserva en este teléfono. Abre la tarjeta para guardarlo o compararlo.", "It stays on this phone. Open the card to save it or compare it.")) + "\n\n" + pending.text,
                    )
                    // Rewriting with the mark, then resetting the modification time, restarts the
                    // age clock; an old journal that is already marked and still pending is then
                    // left alone.
                    writeAtomically(file, state.put("flagged", true).toString())
                    file.setLastModified(now)
                }
            }
        }
    }

    /**
     * Removes this account's journals that hold nothing pending, clears the
     * warning mark on the rest and returns what is still pending.
     */
    fun forget(context: Context, account: String): List<Pending> {
        // Every journal is decoded here, whatever its age.
        for (file in journals(folder(context, account))) {
            when (val read = read(file)) {
                Damaged -> quarantine(context, file)
                is Good -> {
                    val pending = pendingOf(read.state, file)
                    if (pending == null) file.delete()
                    // Clearing the mark lets the warning be voiced again later.
                    else if (read.state.has("flagged")) writeAtomically(file, read.state.apply { remove("flagged") }.toString())
                }
            }
        }
        // Re-reads the folder, so deleted and set-aside journals drop out of the result.
        return pending(context, account)
    }
}
