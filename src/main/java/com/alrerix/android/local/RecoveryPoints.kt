/*
 * Takes checked snapshots of an account's SQLite databases, finds damage by checking a throwaway
 * copy, and replaces damaged databases from a snapshot while keeping the replaced files. capture
 * copies each database with snapshot into a staging folder, renames it into place only when every
 * copy passed, then prunes by count and by total size. repair and setAside use check, move damaged
 * files out with moveAside and install point files with copyFrom; restore does the same for a
 * chosen point, and undo reverses a Repair through its aside folder. All state lives on disk under
 * "recovery/points/<account>/<millis>" and "recovery/aside/<account>/<millis>", so only folders
 * whose name parses as a Long are ever recognized.
 */
package com.alrerix.android.local

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteException
import com.alrerix.android.diagnostics.TechLog
import java.io.File

/**
 * Recovery points and damaged database handling.
 *
 * A point is a checked snapshot of every database of an account, taken at
 * most once every EVERY_MS. The newest KEEP are kept, and all points together
 * are trimmed to [maxBytes]. A point is only kept if every database copied
 * checks out. Repair never overwrites what it replaces: the original goes
 * aside under the no backup files, the newest ASIDE_KEEP per account are kept
 * for at most ASIDE_MS. A point the user picks is installed by [restore], the
 * replaced set stays aside so [undo] can put it back.
 */
object RecoveryPoints {
    /**
     * Each account has one file per kind, named "<kind>-<account>.db"; names and the account
     * parsing in setAside rely on this pattern.
     */
    private val kinds = listOf("notes", "flows", "assistant", "capture-ui")
    /**
     * The empty suffix is the main file; moving or renaming a database always takes all four, so
     * no stale wal or journal stays beside a replaced main file.
     */
    private val sidecars = listOf("", "-wal", "-shm", "-journal")
    /**
     * Points per account, counting the newly taken one.
     */
    private const val KEEP = 3
    private const val ASIDE_KEEP = 3
    /**
     * 14 days in milliseconds.
     */
    private val ASIDE_MS = 14L * 24 * 60 * 60 * 1000
    /**
     * 20 hours in milliseconds; a second capture inside that window returns null.
     */
    private const val EVERY_MS = 20L * 60 * 60 * 1000
    // Upper bound for the snapshots together, trimmed oldest first.
    internal var maxBytes = 400L * 1024 * 1024

    /**
     * Passed to every open; it only logs, so a corruption report does not trigger the platform's
     * default handling, which removes the corrupt file.
     */
    private val keep = DatabaseErrorHandler { corrupt ->
        TechLog.w("recovery", "damaged database reported: ${File(corrupt.path).name}")
    }

    // Under the no backup files, so points are not part of backups.
    private fun root(context: Context) = File(context.noBackupFilesDir, "recovery")

    /**
     * The parent of any database path is the database folder; the fallback covers a null parent.
     */
    private fun folder(context: Context): File =
        // Only returns a path, the file is not opened.
        context.getDatabasePath("probe.db").parentFile
            ?: File(context.dataDir, "databases")

    /**
     * Example: account "a-1" gives "notes-a-1.db", "flows-a-1.db", "assistant-a-1.db",
     * "capture-ui-a-1.db".
     */
    private fun names(account: String) = kinds.map { "$it-$account.db" }.toSet()

    // The databases files of one account, from the real database folder.
    fun localDatabases(context: Context, account: String): List<File> {
        val wanted = names(account)
        // A missing folder lists as null and becomes an empty list; sorting by name gives a stable
        // order for the callers.
        return folder(context).listFiles().orEmpty()
            .filter { it.name in wanted }
            .sortedBy { it.name }
    }

    /**
     * at is the capture time, parsed from the folder name.
     */
    data class Point(val dir: File, val at: Long)

    fun points(context: Context, account: String): List<Point> {
        val base = File(File(root(context), "points"), account)
        /**
         * Staging folders ("<millis>.partial") fail toLongOrNull and are never listed; the result
         * is newest first.
         */
        return base.listFiles().orEmpty()
            .mapNotNull { dir -> dir.name.toLongOrNull()?.let { Point(dir, it) } }
            .sortedByDescending { it.at }
    }

    /**
     * Copies every database of the account (main file and wal) into a new
     * point. Nothing is taken when one copy fails. [pending] names set aside
     * folders of repairs not completed yet, the aside cleanup keeps them.
     */
    fun capture(context: Context, account: String, now: Long = System.currentTimeMillis(),
                pending: Set<File> = emptySet()): Point? {
        // Aside cleanup runs on every call, even when no point is taken afterwards.
        cleanAside(context, now, pending)
        val last = points(context, account).firstOrNull()
        // Example: last point at T, now T plus 19 hours gives 19h < 20h, so nothing is taken.
        if (last != null && now - last.at < EVERY_MS) return null
        val databases = localDatabases(context, account)
        // No databases, no empty point.
        if (databases.isEmpty()) return null
        val target = File(File(File(root(context), "points"), account), now.toString())
        // The staging folder sits next to the final one, so the last step is a single rename; a
        // leftover staging folder of the same name is cleared first.
        val staging = File(target.parentFile, "$now.partial").apply {
            deleteRecursively()
            mkdirs()
        }
        try {
            // A consistent copy per database, not a plain file copy of a
            // running database. VACUUM INTO also takes over the contents
            // still in the wal.
            for (db in databases) snapshot(db, File(staging, db.name))
            // A false rename becomes an exception so the catch below removes the staging folder.
            if (!staging.renameTo(target)) error("point not saved")
        } catch (e: Exception) {
            // A partial point never lingers on disk.
            staging.deleteRecursively()
            TechLog.e("recovery", "recovery point not taken", e)
            return null
        }
        // Only drop old points once the new one is complete.
        points(context, account).drop(KEEP).forEach { it.dir.deleteRecursively() }
        // Size trimming spans every account, not just this one.
        trim(context, keep = target)
        return Point(target, now)
    }

    /** Drops the oldest points of all accounts until the snapshots fit into [maxBytes]. */
    private fun trim(context: Context, keep: File) {
        // Two levels deep: account folders, then timestamp folders; staging folders are excluded,
        // and all are sorted oldest first across accounts.
        val points = File(root(context), "points").listFiles().orEmpty()
            .flatMap { it.listFiles().orEmpty().asList() }
            .filter { it.name.toLongOrNull() != null }
            .sortedBy { it.name.toLong() }
        // Summed once, then reduced per deletion instead of rescanning the disk.
        var total = points.sumOf { it.size() }
        for (old in points) {
            if (total <= maxBytes) break
            // The new point is skipped, so if it alone exceeds maxBytes every other point is
            // removed and it remains.
            if (old == keep) continue
            total -= old.size()
            old.deleteRecursively()
        }
    }

    /**
     * Sum of all file lengths below the folder.
     */
    private fun File.size(): Long = walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * The retention for kept originals: the newest ASIDE_KEEP per account,
     * none older than ASIDE_MS, the rest goes. Runs at every capture.
     */
    private fun cleanAside(context: Context, now: Long, pending: Set<File>) {
        // Pending folders are filtered out before indexing, so they are neither deleted nor
        // counted toward ASIDE_KEEP; example: five folders, all younger than 14 days, keep the
        // newest three.
        File(root(context), "aside").listFiles().orEmpty().forEach { perAccount ->
            perAccount.listFiles().orEmpty()
                .filter { it.name.toLongOrNull() != null && it !in pending }
                .sortedByDescending { it.name.toLong() }
                .forEachIndexed { index, dir ->
                    if (index >= ASIDE_KEEP || now - dir.name.toLong() > ASIDE_MS) {
                        dir.deleteRecursively()
                    }
                }
        }
    }

    /**
     * Check copies go to the process temp folder.
     */
    private fun checksRoot() = File(System.getProperty("java.io.tmpdir") ?: "/data/local/tmp")

    /**
     * Removes check copies an interrupted check left behind. They sit in the
     * system's tmp folder.
     */
    fun cleanChecks() {
        // Matches only the "db-check-" folders that check creates.
        checksRoot().listFiles().orEmpty()
            .filter { it.name.startsWith("db-check-") }
            .forEach { it.deleteRecursively() }
    }

    /**
     * Removes copies of interrupted repairs. They sit next to the database and
     * are overwritten by the next repair, meanwhile they take up space.
     */
    fun cleanPartials(context: Context) {
        // Matches the ".part" staging files of copyFrom left by an interrupted copy.
        folder(context).listFiles().orEmpty()
            .filter { it.name.endsWith(".part") }
            .forEach { it.delete() }
    }

    /** Consistent copy of a database, checked before it is accepted. */
    private fun snapshot(database: File, target: File) {
        try {
            // Opened read-only; VACUUM INTO writes a fresh, self-contained database file at
            // target.
            SQLiteDatabase.openDatabase(database.path, null, SQLiteDatabase.OPEN_READONLY, keep)
                .use { db -> db.execSQL("VACUUM INTO ?", arrayOf<Any>(target.path)) }
        } catch (e: SQLiteException) {
            // VACUUM INTO failed. Fall back to a checkpoint, this pulls the wal
            // into the main file, then the main file and wal are copied.
            TechLog.w("recovery", "copying ${database.name} after a checkpoint: ${e.message}")
            // Removes whatever VACUUM INTO may have written before failing.
            target.delete()
            // A checkpoint writes to the database, so this fallback needs a read-write open.
            SQLiteDatabase.openDatabase(database.path, null,
                SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING, keep).use { db ->
                db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
                // Only the main file and wal are copied; these hold the data.
                for (suffix in listOf("", "-wal")) {
                    val live = File(database.path + suffix)
                    if (live.exists()) live.copyTo(File(target.path + suffix), overwrite = true)
                }
            }
        }
        // Checked here so a bad copy never ends up as a point.
        if (!healthy(target)) error("snapshot of ${database.name} failed its check")
    }

    /** Whether a database file is usable: in order, or only its full text index damaged. */
    fun healthy(file: File): Boolean = check(file).let {
        // INDEX counts as usable, so a point may hold a database whose full text index still needs
        // a rebuild; UNKNOWN counts as unusable, which makes snapshot reject the copy.
        it == Health.OK || it == Health.INDEX
    }

    /**
     * check decides the value; repair rebuilds INDEX, sets aside DAMAGED and only reports UNKNOWN
     * as doubtful.
     */
    enum class Health {
        /** Everything in order. */
        OK,
        /**
         * Only full text indexes are damaged, the main data behind them is
         * fine. They get rebuilt in place, the other tables stay as they are.
         */
        INDEX,
        /** Real damage, the database gets set aside and replaced from a point where one exists. */
        DAMAGED,
        /** The check itself could not run, then we do not rebuild anything. */
        UNKNOWN;
    }

    /**
     * Health of a database file. A check copy is operated on, the real file
     * is never opened. Full text index damage is reported apart as [Health.INDEX].
     */
    fun check(file: File): Health = try {
        // Copy including wal, so content still in the wal is checked as well.
        val copy = File(checksRoot(), "db-check-${System.nanoTime()}")
        // nanoTime gives each call its own folder, which cleanChecks finds by prefix.
        try {
            copy.mkdirs()
            val probe = File(copy, file.name)
            // overwrite=false: the folder is fresh, and an existing target throws and turns into
            // UNKNOWN.
            for (suffix in listOf("", "-wal")) {
                val live = File(file.path + suffix)
                if (live.exists()) live.copyTo(File(probe.path + suffix), overwrite = false)
            }
            // The copy is throwaway, so opening it read-write cannot change the real file.
            SQLiteDatabase.openDatabase(probe.path, null,
                SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.NO_LOCALIZED_COLLATORS, keep).use { db ->
                // quick_check lists its findings, so full text index damage
                // can be told apart from the rest.
                val problems = db.rawQuery("PRAGMA quick_check", null).use { cursor ->
                    buildList { while (cursor.moveToNext()) add(cursor.getString(0) ?: "") }
                }.filterNot { it.equals("ok", ignoreCase = true) }
                // Example: findings only mentioning "inverted index" give INDEX; any other finding
                // gives DAMAGED, even when index findings are present too; no findings give OK.
                val structural = problems.filterNot {
                    it.contains("inverted index", ignoreCase = true)
                }
                when {
                    structural.isNotEmpty() -> {
                        // Logs at most three findings.
                        TechLog.e("recovery", "${file.name} is damaged: ${structural.take(3)}")
                        Health.DAMAGED
                    }
                    problems.isNotEmpty() -> {
                        TechLog.w("recovery", "${file.name}: full text index needs a rebuild: ${problems.first()}")
                        Health.INDEX
                    }
                    else -> Health.OK
                }
            }
        } finally {
            // The copy is removed on every exit, including exceptions.
            copy.deleteRecursively()
        }
    } catch (e: SQLiteDatabaseCorruptException) {
        TechLog.e("recovery", "${file.name} is damaged", e)
        // Corruption raised while opening or querying the copy counts as real damage.
        Health.DAMAGED
    } catch (e: Exception) {
        // The check could not run, nothing is decided from that.
        TechLog.e("recovery", "database check could not run for ${file.name}", e)
        // Any other failure, such as a copy that cannot be written, leaves the health undecided.
        Health.UNKNOWN
    }

    /**
     * Handed to report callbacks and later to undo; aside together with databases is exactly what
     * undo restores from.
     */
    data class Repair(
        val at: Long,
        /** Capture instant of the point installed, null = none or not fully installed. */
        val point: Long?,
        /** Directory with the kept originals, no backup paths. */
        val aside: File,
        /** Databases set aside and changed. */
        val databases: List<String>,
        /** Left unchecked or renamed in place, none of these is set aside. */
        val doubtful: List<String> = emptyList(),
        val renamed: Boolean = false,
        val pointFailed: Boolean = false,
        val chosen: Boolean = false,
    )

    /**
     * Detects damage and repairs it where possible. [free] is asked per
     * database, false means it is in use elsewhere, then it is left for the
     * next start.
     */
    fun repair(context: Context, account: String, now: Long = System.currentTimeMillis(),
               free: () -> Boolean = { true }): Repair? {
        // Every file is checked once and grouped by its result.
        val health = localDatabases(context, account).groupBy { check(it) }
        // Full text index damage only, fixed in place: no restore, no set
        // aside. Skipped while the database is held elsewhere.
        for (database in health[Health.INDEX].orEmpty()) {
            // A database in use is skipped now and rechecked at the next call.
            if (!free()) continue
            rebuildIndex(database)
        }
        val damaged = health[Health.DAMAGED].orEmpty()
        // Undecidable, nothing may be destroyed for that.
        val doubtful = health[Health.UNKNOWN].orEmpty().map { it.name }
        // Index-only damage returns null even though indexes were rebuilt.
        if (damaged.isEmpty() && doubtful.isEmpty()) return null
        // A point that holds every damaged database is the one to restore.
        val point = points(context, account)
            .firstOrNull { point -> damaged.all { File(point.dir, it.name).isFile } }
        // One aside folder for all databases of this run.
        val aside = aside(context, account, now)
        var pointFailed = false
        val changed = buildList {
            for (database in damaged) {
                // free is asked again, since the database may have been opened after the check.
                if (!free()) {
                    // Appeared after the check, the repair waits for the next start.
                    TechLog.w("recovery", "${database.name} opened during the check, repair left for the next start")
                    continue
                }
                // Moved before any copy, so the original always survives the install.
                moveAside(database, aside)
                if (point != null) {
                    // The point replaces the damaged set, never a mix of point
                    // and live files gets served.
                    if (!copyFrom(point.dir, database)) pointFailed = true
                }
                add(database)
            }
        }
        // Everything was busy and nothing was doubtful: nothing to report.
        if (changed.isEmpty() && doubtful.isEmpty()) return null
        if (changed.isNotEmpty()) TechLog.w("recovery", "repaired ${changed.joinToString { it.name }} from ${point?.at ?: "no point"}")
        if (doubtful.isNotEmpty()) TechLog.w("recovery", "left unchecked ${doubtful.joinToString()}")
        return Repair(
            at = now,
            point = point?.at.takeIf { changed.isNotEmpty() && !pointFailed },
            aside = aside,
            databases = changed.map { it.name },
            doubtful = doubtful,
            pointFailed = pointFailed,
        )
    }

    /**
     * Sets one damaged database aside and installs it from the newest point
     * that holds it. What could not be moved aside gets a timestamped name in
     * place. [report] receives the repair each step has taken effect with,
     * the last call carries the final state.
     */
    fun setAside(context: Context, file: File, now: Long = System.currentTimeMillis(),
                 report: (Repair) -> Unit = {}): Repair {
        // Derived from the file name, an account id may contain dashes itself.
        val account = kinds.firstNotNullOfOrNull { kind ->
            val raw = file.name
            // Example: "notes-a-b.db" gives account "a-b"; the first matching kind wins.
            if (raw.startsWith("$kind-") && raw.endsWith(".db")) {
                raw.removePrefix("$kind-").removeSuffix(".db")
            } else null
        }
        // An unknown file name gives no account, no aside folder and an IllegalArgumentException
        // as the move error.
        val aside = account?.let { aside(context, it, now) }
        // Only a successful move leaves moveError null.
        val moveError: Exception? = if (account != null && aside != null) {
            try {
                moveAside(file, aside)
                null
            } catch (e: Exception) {
                e
            }
        } else IllegalArgumentException("unknown database ${file.name}")
        // The first report carries pointFailed=true, so a listener that sees only this call never
        // assumes an installed point.
        if (moveError == null) {
            // The original is out, reported before the replacement is installed.
            report(Repair(now, null, aside!!, listOf(file.name),
                pointFailed = true))
            // The newest point holding just this file, unlike repair, which needs every damaged
            // one.
            val point = points(context, account!!)
                .firstOrNull { File(it.dir, file.name).isFile }
            // Without a point nothing is installed, pointFailed only marks a
            // failed install.
            val replaced = point == null || copyFrom(point.dir, file)
            val installedAt = point?.at.takeIf { replaced }
            TechLog.w("recovery", "damaged ${file.name} set aside, replaced from ${installedAt ?: "no point"}")
            return Repair(now, installedAt, aside, listOf(file.name), pointFailed = !replaced)
                .also(report)
        }
        val failure = moveError
        // Set aside did not work, at least get the files out from under the
        // path they were found at.
        TechLog.e("recovery", "setting aside ${file.name} failed", failure)
        // Each existing file becomes e.g. "notes-a.db-wal.damaged-<now>" in the same folder.
        for (suffix in sidecars) {
            File(file.path + suffix).takeIf { it.exists() }
                ?.renameTo(File(file.path + suffix + ".damaged-$now"))
        }
        // Reported as set aside only when the main file actually landed there.
        val actuallyAside = aside?.takeIf { File(it, file.name).isFile }
        return if (actuallyAside != null) {
            Repair(now, point = null, aside = actuallyAside, databases = listOf(file.name),
                pointFailed = true)
        } else {
            // Nothing is set aside here: databases is empty and the name is listed as doubtful.
            Repair(now, point = null, aside = file.parentFile ?: file,
                databases = emptyList(), doubtful = listOf(file.name), renamed = true)
        }.also(report)
    }

    /**
     * Rebuilds the full text indexes of a database from their own content.
     * The contents in the other tables stay.
     */
    fun rebuildIndex(file: File) {
        try {
            // OPEN_READWRITE is zero, so these flags open the real database read-write.
            SQLiteDatabase.openDatabase(file.path, null,
                SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING or SQLiteDatabase.NO_LOCALIZED_COLLATORS, keep).use { db ->
                for (table in fullTextTables { sql ->
                    db.rawQuery(sql, null).use { cursor -> buildList {
                        // Collects the table names returned by the query in fullTextTables.
                        while (cursor.moveToNext()) add(cursor.getString(0))
                    } }
                }) {
                    // FTS refills its index from the content table itself.
                    // The rows themselves stay unchanged.
                    db.execSQL(rebuild(table))
                }
            }
            // Logged only when every rebuild statement ran; any failure is caught below and only
            // logged.
            TechLog.w("recovery", "rebuilt the full text index of ${file.name}")
        } catch (e: Exception) {
            TechLog.e("recovery", "full text index of ${file.name} not rebuilt", e)
        }
    }

    /** Statement that tells an FTS index table to reread its content table. */
    internal fun rebuild(table: String): String =
        "INSERT INTO \"$table\"(\"$table\") VALUES('rebuild')"

    /** Names of the FTS tables, via the injected query so tests can run it. */
    internal fun fullTextTables(query: (String) -> List<String>): List<String> = query(
        "SELECT name FROM sqlite_master WHERE type = 'table' AND sql LIKE 'CREATE VIRTUAL TABLE%USING FTS%'"
    )

    /**
     * The user chose the point: the live databases it holds go aside and the
     * database files of the point are installed. [report] receives the repair
     * each step has taken effect with, the last call carries the final state.
     */
    fun restore(context: Context, account: String, point: Point,
                now: Long = System.currentTimeMillis(),
                report: (Repair) -> Unit = {}): Repair {
        // One aside folder for the whole restore.
        val aside = aside(context, account, now)
        val known = names(account)
        // Only files matching this account's database names are installed; anything else in the
        // point is ignored.
        val inPoint = point.dir.listFiles().orEmpty()
            .map { it.name }
            .filter { it in known }
        // Reported before anything is touched.
        report(Repair(now, null, aside, emptyList(), pointFailed = true, chosen = true))
        val changed = mutableListOf<String>()
        var complete = true
        // Databases are handled one by one; a failure stops the loop, so earlier ones stay
        // replaced and later ones stay untouched.
        for (name in inPoint) {
            // Named before the move, so a partly moved database still counts.
            changed += name
            // The live path is built from the database folder, whether or not a file exists there.
            val live = File(folder(context), name)
            try {
                moveAside(live, aside)
            } catch (error: Exception) {
                TechLog.e("recovery", "point ${point.at} not restored: ${live.name} did not go aside", error)
                // Get the files out from under the live path.
                for (suffix in sidecars) {
                    // The files that did not move are renamed, so the live path no longer serves
                    // them.
                    File(live.path + suffix).takeIf { it.exists() }
                        ?.renameTo(File(live.path + suffix + ".damaged-$now"))
                }
                complete = false
                break
            }
            // copyFrom removes what it placed, so on failure this database's path is empty while
            // its original is aside.
            if (!copyFrom(point.dir, live)) {
                complete = false
                break
            }
        }
        // Only what actually landed aside counts as set aside.
        val landed = changed.filter { File(aside, it).isFile }
        // The point is recorded only when every database went aside and was installed.
        return Repair(now, point.at.takeIf { complete }, aside, landed, pointFailed = !complete, chosen = true)
            .also(report)
    }

    /** Puts a set aside back, only possible while the files are still aside. */
    fun undo(context: Context, account: String, repair: Repair,
             now: Long = System.currentTimeMillis()): Boolean {
        // Never move live files, when the set aside files are missing.
        val missing = repair.databases.filter { !File(repair.aside, it).isFile }
        // Any missing original aborts before a single file moves.
        if (missing.isNotEmpty()) {
            TechLog.w("recovery", "undo not done: ${missing.joinToString()} no longer aside")
            return false
        }
        // The files in place now are set aside before the originals go back in.
        val aside = aside(context, account, now)
        repair.databases.forEach { name ->
            val live = File(folder(context), name)
            // Moves the current main file and its sidecars out of the way before the originals are
            // copied back.
            moveAside(live, aside)
            for (suffix in sidecars) {
                // Originals are copied rather than moved, so repair.aside still holds them
                // afterwards.
                val old = File(repair.aside, name + suffix)
                if (old.exists()) old.copyTo(File(live.path + suffix), overwrite = true)
            }
        }
        // True once every database in the repair was put back.
        return true
    }

    /**
     * Copies the point files into the database path, atomic per file.
     * On failure the staged and the already placed files are removed.
     */
    private fun copyFrom(recovery: File, database: File): Boolean {
        // Tracks what reached its final path, so a failure can remove it.
        val placed = mutableListOf<File>()
        return try {
            for (suffix in listOf("", "-wal")) {
                // A point without a wal file simply skips that suffix.
                val source = File(recovery, database.name + suffix).takeIf { it.exists() } ?: continue
                val target = File(database.path + suffix)
                // Staged beside the target and renamed over it; a leftover ".part" file is what
                // cleanPartials removes.
                val staged = File(target.path + ".part")
                source.copyTo(staged, overwrite = true)
                // A false rename becomes an exception so the cleanup below runs.
                if (!staged.renameTo(target)) error("${target.name} not placed")
                placed += target
            }
            true
        } catch (e: Exception) {
            TechLog.e("recovery", "copying the recovery point of ${database.name} failed", e)
            // Removes staged files of both suffixes; delete on a missing file does no harm.
            for (suffix in listOf("", "-wal")) File(database.path + suffix + ".part").delete()
            // Already placed files are removed too, leaving the path empty rather than half from
            // the point.
            placed.forEach { it.delete() }
            false
        }
    }

    /**
     * One folder per account and per call instant.
     */
    private fun aside(context: Context, account: String, now: Long) =
        File(File(File(root(context), "aside"), account), now.toString())

    /** Moves the database and its sidecar files into [aside], copied and deleted where a rename fails. */
    private fun moveAside(database: File, aside: File) {
        // Created up front, even when no file exists to move.
        aside.mkdirs()
        for (suffix in sidecars) {
            // Suffixes without a file are skipped.
            val live = File(database.path + suffix).takeIf { it.exists() } ?: continue
            val kept = File(aside, live.name)
            // When a rename fails, the file is copied and then deleted; a failing copy throws
            // before the delete, so the live file stays in place.
            if (!live.renameTo(kept)) {
                live.copyTo(kept, overwrite = true)
                live.delete()
            }
        }
    }
}
