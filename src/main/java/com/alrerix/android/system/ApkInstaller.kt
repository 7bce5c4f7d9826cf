/*
 * Takes an app update from a published release to an installed package. The download streams into
 * a partial file tied to the release's digest, resumes it with an HTTP Range request, and keeps
 * the file only when its SHA-256 matches. The decision step then checks package name, signers and
 * version codes, and asks UpdateMoment for a plan. Depending on that plan, it parks the release as
 * Ready, asks for the unknown-apps permission, or commits a PackageInstaller session whose result
 * returns through onStatus. All state lives in this object: phase, file, release, the running flag
 * and the deciding mutex, plus three preference keys.
 */
package com.alrerix.android.system

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import com.alrerix.android.MainActivity
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Downloads, verifies and installs app updates through Android's
 * PackageInstaller.
 */
object ApkInstaller {
    /**
     * Subfolder of the cache directory that holds finished APKs and their .part files; clear
     * deletes it as a whole.
     */
    private const val DIR = "apk-updates"
    /**
     * Preference file with three keys: refused holds a release digest, notified holds a version
     * already announced, and reopen holds a version to announce after the replace.
     */
    private const val PREFS = "apk_installer"
    private const val CHANNEL = "alrerix-updates"
    /**
     * Serves as both the notification id and the PendingIntent request code, so a later post
     * replaces the earlier one and clear cancels it.
     */
    private const val NOTIFICATION = 7101

    /** Largest APK the download accepts. */
    internal const val MAX_APK_BYTES = 256L * 1024 * 1024

    /** Extra room kept free on top of the download and the installer's copy. */
    private const val SPARE_BYTES = 64L * 1024 * 1024

    /** Where the app can be downloaded by hand when it cannot install itself. */
    const val DOWNLOAD_PAGE = "updates.example/download"

    /**
     * Phases as the UI observes them. prepare moves Idle to Downloading, and a failure moves it
     * back to Idle. decide leads to Ready, NeedsPermission or Installing. onStatus moves
     * Installing to Ready or Idle. hide and clear return to Idle.
     */
    sealed interface Phase {
        /** Nothing in progress. */
        data object Idle : Phase

        /** Getting the APK; fraction is null while the progress is unknown. */
        data class Downloading(val fraction: Float?) : Phase

        /** Downloaded and verified; waiting for the moment to install. */
        data object Ready : Phase

        /** Handed to an installer session. */
        data object Installing : Phase

        /** Waiting for the user to allow installing unknown apps. */
        data object NeedsPermission : Phase
    }

    /** Outlives any screen, so leaving one does not cancel a download. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The last launched coroutine; settle joins it and cancel cancels it. Each launch replaces it,
     * so only the latest one can be awaited.
     */
    private var job: Job? = null

    /** The apk awaiting install; survives screen changes. */
    private var file: File? = null
    /**
     * The release whose file passed the digest check; decide and onStatus read it, and clear
     * resets it.
     */
    private var release: ApkRelease? = null
    /**
     * launch claims it with compareAndSet and releases it in a finally block, so at most one
     * launched prepare runs at a time, even before phase becomes Downloading.
     */
    internal val running = AtomicBoolean(false)
    /**
     * Serialises proceed, so a finished download, a return to the front and the end of a recording
     * cannot open two installer sessions at once.
     */
    private val deciding = Mutex()

    /** Whether someone explicitly asked for the install. */
    var requested by mutableStateOf(false)
        private set

    /** The reason the last attempt failed, null once cleared. */
    var failure: String? by mutableStateOf<String?>(null)
        private set

    /**
     * Compose state that IO coroutines and receiver callbacks both write; the internal setter lets
     * any code in this module put the flow into a given phase.
     */
    var phase: Phase by mutableStateOf<Phase>(Phase.Idle)
        internal set

    /**
     * True for every phase except Idle, including Ready and NeedsPermission, where no work is
     * running.
     */
    val active: Boolean
        get() = phase != Phase.Idle

    // -- digest ------------------------------------------------------------

    /**
     * Hashes the stream in chunks, never buffering the whole APK on the heap.
     * When [output] is non-null the bytes are hashed and written in the same
     * pass; [onBytes] receives the running byte count.
     */
    fun sha256(
        input: InputStream,
        output: OutputStream? = null,
        onBytes: (Long) -> Unit = {},
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads in 64 KiB chunks, so memory use stays constant whatever the APK size.
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            // A negative read marks end of stream; a zero-byte read just loops again.
            if (read < 0) break
            digest.update(buffer, 0, read)
            output?.write(buffer, 0, read)
            total += read
            // Receives the cumulative count, not the chunk size. The callback in fetch may throw
            // here to abort mid-stream, either for cancellation or for the size budget.
            onBytes(total)
        }
        // Lower-case hex with two digits per byte, 64 characters in all; matches lowercases the
        // expected value to compare.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * A missing file or a directory is false without being opened. Otherwise the whole file is
     * rehashed, so every match costs a full read. An upper-case published digest still matches.
     */
    fun matches(
        file: File,
        expected: String,
    ): Boolean = file.isFile && file.inputStream().use { sha256(it) } == expected.lowercase()

    // -- effects ---------------------------------------------------------

    /** Whether "install unknown apps" is currently granted for this package. */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Installing without a confirmation needs API 31+ and the granted toggle. */
    fun silent(context: Context): Boolean =
        Build.VERSION.SDK_INT >= 31 && canInstall(context)

    /**
     * commit checks this twice, so no session is committed while UpdateMoment reports capturing.
     */
    fun capturing(): Boolean = UpdateMoment.capturing()

    // -- flow ------------------------------------------------------------

    /**
     * An explicit request: forgives a previous refusal and drives the whole
     * flow of download, verification and install.
     */
    fun start(
        context: Context,
        release: ApkRelease,
    ) {
        // Clearing the refused digest first lets an explicit request retry a release that
        // automatic would skip.
        forgive(context)
        requested = true
        launch(context, release, asked = true)
    }

    /** Prepares an update nobody asked for. */
    fun automatic(
        context: Context,
        release: ApkRelease,
        required: Boolean,
    ) {
        // automatic never prepares a release whose digest was refused; only start clears that.
        if (refused(context, release)) return
        // A required update downloads over any network; an optional one waits
        // for an unmetered connection unless its bytes are already here.
        if (required || unmetered(context) || downloaded(release)) {
            launch(context, release, asked = false)
        } else if (kept(context, release)) {
            // On a metered network, an optional release is only finished from a file already in
            // the cache. keptOnly makes download throw NotKept instead of fetching anything.
            launch(context, release, asked = false, keptOnly = true)
        }
    }

    /** [automatic], settled. */
    suspend fun automaticAndWait(
        context: Context,
        release: ApkRelease,
        required: Boolean,
    ) {
        automatic(context, release, required)
        // Joins whatever job is stored. If launch returned early, that is an earlier job, which
        // may have finished long ago.
        settle()
    }

    internal suspend fun settle() {
        // Returns at once when nothing was ever launched.
        job?.join()
    }

    /**
     * True only for the file this process verified and named for the same version; another
     * version's file on disk does not count.
     */
    private fun downloaded(release: ApkRelease): Boolean =
        file?.isFile == true && file?.name == fileName(release)

    /** Whether the release's complete file is already in the cache. */
    private fun kept(
        context: Context,
        release: ApkRelease,
    ): Boolean = File(File(context.cacheDir, DIR), fileName(release)).isFile

    private fun launch(
        context: Context,
        release: ApkRelease,
        asked: Boolean,
        keptOnly: Boolean = false,
    ) {
        // The application context is used because the coroutine outlives any Activity passed in.
        val app = context.applicationContext
        // A download or install already under way is left alone, and the claim
        // keeps two downloads from running at once.
        if (phase is Phase.Downloading || phase == Phase.Installing) return
        // Two callers could both pass the phase check above; the atomic claim decides which one
        // runs.
        if (!running.compareAndSet(false, true)) return
        // Only an explicit request clears the shown failure; an automatic run leaves it until a
        // new failure replaces it.
        if (asked) failure = null
        job =
            scope.launch {
                try {
                    prepare(app, release, asked, keptOnly)
                } finally {
                    // Released even on cancellation or an exception, so a later launch can start.
                    running.set(false)
                }
            }
    }

    /** Downloads and verifies, then decides whether to install now. */
    internal suspend fun prepare(
        context: Context,
        release: ApkRelease,
        asked: Boolean,
        keptOnly: Boolean = false,
    ) {
        // Read before downloading: a file already verified counts as kept, which lets an explicit
        // request go straight to commit.
        val kept = downloaded(release)
        if (!kept) {
            // Progress stays unknown until fetch reports its first chunk.
            phase = Phase.Downloading(null)
            try {
                file = download(context, release, keptOnly)
            } catch (_: NotKept) {
                // Only kept bytes were wanted and there are none: nothing failed.
                phase = Phase.Idle
                return
            } catch (cancelled: CancellationException) {
                // A cancelled download is not a failed one.
                phase = Phase.Idle
                // Rethrown so the coroutine ends cancelled; launch's finally block still releases
                // running.
                throw cancelled
            } catch (error: Exception) {
                phase = Phase.Idle
                TechLog.e("update", "apk download failed", error)
                // An oversized APK records the release digest as refused, so automatic stops
                // retrying it until start forgives it.
                if (error is Rejected) refuse(context, release)
                // The exception's own message, such as storage_backpressure or
                // apk_digest_mismatch, takes precedence over the generic text. A notice is posted
                // only when someone asked or the update is mandatory.
                report(
                    error.message?.takeIf { it.isNotBlank() }
                        ?: tr(
                            "No se pudo descargar la actualización. Revisa tu conexión y toca Reintentar.",
                            "The update could not be downloaded. Check your connection and tap Retry.",
                        ),
                    asked || ApkUpdate.mandatory,
                )
                return
            }
        }
        // Set only after a successful download, so decide never pairs a file with a release whose
        // download failed.
        this.release = release
        // A fresh download counts as asked only when mandatory. For example, asked=true,
        // kept=false and mandatory=false gives false, so UpdateMoment may park it as Ready.
        proceed(context, asked && (kept || ApkUpdate.mandatory))
    }

    private suspend fun download(
        context: Context,
        release: ApkRelease,
        keptOnly: Boolean = false,
    ): File =
        withContext(Dispatchers.IO) {
            // One file per version in the cache subfolder, named by fileName.
            val target = File(File(context.cacheDir, DIR).apply { mkdirs() }, fileName(release))
            // Only a complete, matching file already on disk is taken here.
            if (keptOnly && !matches(target, release.sha256)) throw NotKept()
            // Each progress fraction becomes a new Downloading phase, which observers of phase
            // see.
            fetch(release, target) { fraction -> phase = Phase.Downloading(fraction) }
        }

    /**
     * Depends only on version: two releases with the same version but different digests share a
     * target name, and fetch's digest check tells them apart.
     */
    internal fun fileName(release: ApkRelease): String = "Alrerix-${release.version}.apk"

    /** The partial-download file for [target], tied to [release]'s digest. */
    internal fun partialOf(
        target: File,
        release: ApkRelease,
    ): File = File(target.parentFile, "${target.name}.${release.sha256.take(16)}.part")

    /** Thrown when only kept bytes were wanted and none are there. */
    internal class NotKept : Exception()

    /**
     * Bytes of free space still missing for the rest of the download, the
     * installer's copy and [SPARE_BYTES]; zero when everything fits.
     */
    internal fun roomMissing(
        available: Long,
        size: Long?,
        have: Long,
    ): Long = ((size ?: 0) - have + (size ?: 0) + SPARE_BYTES - available).coerceAtLeast(0)

    /**
     * Downloads the release into [target], resuming a matching partial and
     * retrying once after [retryDelayMs]. The file is returned only once its
     * digest matches the release.
     */
    internal suspend fun fetch(
        release: ApkRelease,
        target: File,
        retryDelayMs: Long = 2_000,
        onProgress: (Float?) -> Unit = {},
    ): File =
        withContext(Dispatchers.IO) {
            // apkBytes may be null; the up-front checks then use 0, and the running byte count
            // enforces the budget instead.
            val size = release.sizeBytes
            if (size != null && size > MAX_APK_BYTES) throw Rejected("apk_bytes_over_budget")
            // A complete matching target is reused without touching the network.
            if (matches(target, release.sha256)) return@withContext target

            val partial = partialOf(target, release)
            // Free space on the cache volume, or 0 if the parent cannot be resolved, which makes
            // roomMissing positive.
            val available = target.absoluteFile.parentFile?.usableSpace ?: 0L
            // The size counts twice: once for the rest of the download and once for the
            // installer's copy. Example: 100 MiB size, 40 MiB partial, 64 MiB spare and 200 MiB
            // free gives 60 + 100 + 64 − 200 = 24 MiB missing, so nothing is fetched.
            if (roomMissing(available, size, partial.length()) > 0) {
                // Neither IOException nor Rejected, so it is not retried or refused; prepare
                // reports it.
                throw IllegalStateException("storage_backpressure")
            }

            fun attempt(): File {
                // Recomputed on each attempt, so the retry resumes from whatever the first attempt
                // wrote.
                val have = if (partial.isFile) partial.length() else 0L
                val connection = URL(release.url).openConnection() as HttpURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                try {
                    // Asks only for the bytes from offset have to the end.
                    if (have > 0) connection.setRequestProperty("Range", "bytes=$have-")
                    val code = connection.responseCode
                    // A 200 reply to a Range request means the server sent the whole file, so the
                    // partial is rewritten from byte 0 instead of appended.
                    val resumed = have > 0 && code == HttpURLConnection.HTTP_PARTIAL
                    // Any other status, such as 404 or 416, ends the attempt as an IOException,
                    // which the outer code retries once.
                    if (!resumed && code != HttpURLConnection.HTTP_OK) throw IOException("http $code")
                    val start = if (resumed) have else 0L
                    FileOutputStream(partial, resumed).use { output ->
                        connection.inputStream.use { input ->
                            sha256(input, output) { read ->
                                ensureActive()
                                // read counts only this response's bytes; adding start gives the
                                // file length. For example, resuming at 40 MiB and reading 10 MiB
                                // gives 50 MiB.
                                val total = start + read
                                // Rejected extends IllegalStateException, so this overrun skips
                                // the retry, and prepare marks the release refused.
                                if (total > MAX_APK_BYTES) throw Rejected("apk_bytes_over_budget")
                                // The fraction of the published size, capped at 1, or null when
                                // the size is unknown.
                                onProgress(size?.let { (total.toFloat() / it).coerceAtMost(1f) })
                            }
                        }
                    }
                } finally {
                    connection.disconnect()
                }
                // A damaged transfer is not a bad release: drop it without refusing.
                if (!matches(partial, release.sha256)) {
                    // Deleting the partial means the next attempt starts from byte 0 instead of
                    // resuming damaged bytes.
                    partial.delete()
                    throw IllegalStateException("apk_digest_mismatch")
                }
                // Any older target of the same name is removed before the partial takes its place.
                target.delete()
                if (!partial.renameTo(target)) throw IOException("apk_rename_failed")
                return target
            }

            // Only an IOException from the network, the HTTP status or the rename earns one retry
            // after the delay; a second one propagates to prepare.
            try {
                attempt()
            } catch (error: IOException) {
                // delay is cancellable, so cancelling the job during the wait ends the fetch.
                delay(retryDelayMs)
                attempt()
            }
        }

    /**
     * Returns true only when commit sent the session off; every held or failed outcome is false.
     */
    suspend fun proceed(
        context: Context,
        asked: Boolean,
    ): Boolean =
        deciding.withLock {
            // One decision at a time; an install already running wins.
            if (phase == Phase.Installing) return false

            decide(context, asked)
        }

    private suspend fun decide(
        context: Context,
        asked: Boolean,
    ): Boolean {
        // With no file, because it was never downloaded or was dropped after an invalid install,
        // the phase resets to Idle and nothing is committed.
        val verified =
            file?.takeIf(File::isFile) ?: run {
                phase = Phase.Idle
                return false
            }
        val pending =
            release ?: run {
                phase = Phase.Idle
                return false
            }

        // Identity, signature and version are checked before anything installs.
        check(context, verified, pending)?.let { reason ->
            verified.delete()
            // A file that fails the check is deleted and its release refused, and the notice is
            // always posted, whether or not anyone asked.
            file = null
            refuse(context, pending)
            phase = Phase.Idle
            report(reason, true)
            return false
        }

        // True when the install can go through without a prompt: API 31 or later with unknown-apps
        // granted.
        val offer = silent(context)
        // The plan weighs the silent option, whether someone is waiting (an explicit request or a
        // mandatory update), whether the app is in front, and whether it is busy.
        val plan =
            UpdateMoment.plan(
                offer,
                asked || ApkUpdate.mandatory,
                UpdateMoment.inFront,
                UpdateMoment.busy(context),
            )
        TechLog.w("update", "apk ${pending.version} ready: $plan")
        when (plan) {
            // Both outcomes park the file as Ready; whenAway, onReturn or afterRecording pick it
            // up later.
            UpdateMoment.Install.Wait, UpdateMoment.Install.WhenAway -> phase = Phase.Ready
            UpdateMoment.Install.Now -> return commit(context, verified, pending, asked)
            // The system prompt is needed, so there are three cases: nobody asked, the permission
            // is missing, or commit now.
            UpdateMoment.Install.AskTap ->
                if (!asked) {
                    // Nobody is waiting for the confirmation: hold it.
                    phase = Phase.Ready
                    // Posted only in the background; in front, the Ready phase is visible to the
                    // screens.
                    if (!UpdateMoment.inFront) notifyReady(context, pending.version)
                } else if (!canInstall(context)) {
                    phase = Phase.NeedsPermission
                } else {
                    return commit(context, verified, pending, asked)
                }
        }
        // Every parked outcome returns false.
        return false
    }

    /** Null when the file may be installed; a user-facing refusal otherwise. */
    internal var check: (Context, File, ApkRelease) -> String? = ::problem

    private fun problem(
        context: Context,
        apk: File,
        release: ApkRelease,
    ): String? =
        try {
            val manager = context.packageManager
            // On API 28 and later both flags are requested: signingInfo supplies rotation history,
            // and the legacy array is signers' fallback.
            val flags =
                if (Build.VERSION.SDK_INT >= 28) {
                    @Suppress("DEPRECATION")
                    PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
                } else {
                    @Suppress("DEPRECATION")
                    PackageManager.GET_SIGNATURES
                }
            // Parses the downloaded archive without installing it; null when it is not a readable
            // package.
            val archive =
                if (Build.VERSION.SDK_INT >= 33) {
                    manager.getPackageArchiveInfo(apk.path, PackageManager.PackageInfoFlags.of(flags.toLong()))
                } else {
                    @Suppress("DEPRECATION")
                    manager.getPackageArchiveInfo(apk.path, flags)
                }
            // The running app's own info, read with the same flags, supplies the installed version
            // code and signers.
            val installed =
                if (Build.VERSION.SDK_INT >= 33) {
                    manager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
                } else {
                    @Suppress("DEPRECATION")
                    manager.getPackageInfo(context.packageName, flags)
                }
            if (archive == null) tr(
                "El archivo descargado no se puede leer. Toca Reintentar para descargarlo otra vez.",
                "The downloaded file cannot be read. Tap Retry to download it again.",
            ) else {
                // Installed signers are the current ones only, while the file's signers include
                // history. An APK signed with a rotated key therefore still lists the older signer
                // the installed app carries.
                trust(
                    ownPackage = context.packageName,
                    installedCode = PackageInfoCompat.getLongVersionCode(installed),
                    installedSigners = signers(installed, history = false),
                    apkPackage = archive.packageName,
                    apkCode = PackageInfoCompat.getLongVersionCode(archive),
                    apkSigners = signers(archive, history = true),
                    publishedCode = release.versionCode.toLong(),
                )
            }
        } catch (error: Exception) {
            // Any parse or lookup error becomes a refusal message, so decide deletes the file and
            // refuses the release.
            TechLog.e("update", "apk check failed", error)
            tr(
                "No se pudo comprobar el archivo descargado. Toca Reintentar.",
                "The downloaded file could not be checked. Tap Retry.",
            )
        }

    /**
     * Every signer of the installed app must be among the file's signers, and
     * the file must be the published version and newer than the installed one.
     */
    internal fun trust(
        ownPackage: String,
        installedCode: Long,
        installedSigners: Set<String>,
        apkPackage: String?,
        apkCode: Long,
        apkSigners: Set<String>,
        publishedCode: Long,
    ): String? {
        // A null apkPackage fails here too.
        if (apkPackage != ownPackage) {
            return tr(
                "El archivo descargado no es Alrerix y no se instala.",
                "The downloaded file is not Alrerix and is not installed.",
            )
        }
        // Empty sets fail outright, so two empty sets cannot pass through containsAll. Example:
        // installed {A} with file {A, B} passes; installed {A, B} with file {A} fails.
        if (installedSigners.isEmpty() ||
            apkSigners.isEmpty() ||
            !apkSigners.containsAll(installedSigners)
        ) {
            return tr(
                "El archivo descargado no tiene la firma de Alrerix y no se instala.",
                "The downloaded file does not carry the Alrerix signature and is not installed.",
            )
        }
        // Must equal the published code exactly, so a build newer or older than announced is
        // refused as well.
        if (apkCode != publishedCode) {
            return tr(
                "El archivo descargado no es la versión publicada y no se instala. Toca Reintentar.",
                "The downloaded file is not the published version and is not installed. Tap Retry.",
            )
        }
        // Equal codes fail, so reinstalling the same version is refused.
        if (apkCode <= installedCode) {
            return tr(
                "El archivo descargado no es más nuevo que tu versión y no se instala.",
                "The downloaded file is not newer than your version and is not installed.",
            )
        }
        return null
    }

    /**
     * SHA-256 fingerprints of the signing certificates; with [history] the
     * rotated-away certificates count too.
     */
    internal fun signers(info: PackageInfo, history: Boolean): Set<String> {
        var signatures: List<Signature>? = null
        if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.let { signing ->
                signatures = when {
                    // With several signers there is no rotation history; the current set is used.
                    signing.hasMultipleSigners() -> signing.apkContentsSigners.orEmpty().toList()
                    // History plus current signers; duplicates merge in the final set.
                    history -> signing.signingCertificateHistory.orEmpty().toList() + signing.apkContentsSigners.orEmpty()
                    else -> signing.apkContentsSigners.orEmpty().toList()
                }
            }
        }
        // Falls back to the legacy signatures array below API 28, or when signingInfo yielded
        // nothing.
        @Suppress("DEPRECATION")
        val resolved = signatures.orEmpty().ifEmpty { info.signatures.orEmpty().toList() }
        // Each certificate becomes the lower-case hex SHA-256 of its encoded bytes, so trust
        // compares plain strings.
        return resolved
            .map { signature ->
                MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())
                    .joinToString("") { "%02x".format(it) }
            }.toSet()
    }

    /**
     * The session commit. True only when the commit went out; false when it
     * was held back or the session failed.
     */
    private fun commit(
        context: Context,
        apk: File,
        release: ApkRelease,
        asked: Boolean,
    ): Boolean {
        // Set before the session opens, so proceed and launch start nothing else meanwhile.
        phase = Phase.Installing
        val installer = context.packageManager.packageInstaller
        // -1 means no session was created; the catch blocks abandon only a real id.
        var sessionId = -1
        try {
            val params =
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(context.packageName)
                    setSize(apk.length())
                    if (Build.VERSION.SDK_INT >= 31) {
                        // Asks for no prompt; when the system still needs one, it arrives as
                        // STATUS_PENDING_USER_ACTION in onStatus.
                        setRequireUserAction(
                            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED,
                        )
                    }
                }
            sessionId = installer.createSession(params)
            // Checked after creating the session and again just before commit, so a capture that
            // starts during the copy still holds the commit back.
            if (capturing()) throw Busy()
            // A single split named base.apk, written from offset 0 for the file's full length.
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { input -> input.copyTo(out) }
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(out)
                }
                // Remembered so the installed version can be announced after the replace.
                if (UpdateMoment.inFront) {
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString("reopen", release.version).apply()
                }
                if (capturing()) throw Busy()
                // The sender is built from sessionId and asked, and onStatus receives asked again.
                session.commit(UpdateInstallReceiver.sender(context, sessionId, asked))
            }
            // Phase stays Installing; the outcome arrives later through onStatus.
            return true
        } catch (_: Busy) {
            // Held back while capturing: the release stays Ready, nothing is reported.
            if (sessionId >= 0) {
                try {
                    // Abandoning discards the session and any bytes already written to it.
                    installer.abandonSession(sessionId)
                } catch (_: Exception) {
                }
            }
            phase = Phase.Ready
            return false
        } catch (error: Exception) {
            if (sessionId >= 0) {
                try {
                    installer.abandonSession(sessionId)
                } catch (_: Exception) {
                }
            }
            TechLog.e("update", "installer session failed", error)
            // Back to Ready so the verified file can be retried without a new download.
            phase = Phase.Ready
            report(
                tr(
                    "No se pudo abrir el instalador de Android. Toca Reintentar.",
                    "The Android installer could not open. Tap Retry.",
                ),
                true,
            )
            return false
        }
    }

    /** Called from [UpdateInstallReceiver]. */
    fun onStatus(
        context: Context,
        status: Int,
        message: String?,
        confirm: Intent?,
        asked: Boolean,
    ) {
        TechLog.w("update", "installer status $status ${message.orEmpty()}")
        when (status) {
            // The system wants the user to confirm, and confirm is the activity intent for that.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                if (confirm != null && UpdateMoment.inFront) {
                    try {
                        // The confirmation intent must not carry URI grants.
                        confirm.flags = confirm.flags and (
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                            ).inv()
                        // The mask above keeps every flag except the four URI-grant bits. NEW_TASK
                        // is needed because this context may not be an Activity.
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        // Phase stays Installing while the prompt is up; the next status decides
                        // what follows.
                        return
                    } catch (error: Exception) {
                        TechLog.e("update", "installer confirmation unavailable", error)
                    }
                }
                // In the background, or when the prompt could not start, the install waits as
                // Ready and is announced once per version.
                phase = Phase.Ready
                val pending = release
                if (pending != null && !UpdateMoment.inFront) notifyReady(context, pending.version)
            }
            // Drops all state, cached files and the notification.
            PackageInstaller.STATUS_SUCCESS -> clear(context)
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // The user's own decision: nothing to announce.
                phase = Phase.Ready
                // Keeps a failure text but skips report, so no notice is posted.
                failure = failureText(status)
            }
            else -> {
                // An invalid file is dropped so the next try downloads it again.
                phase = if (status == PackageInstaller.STATUS_FAILURE_INVALID) {
                    // Only an invalid file is deleted; every other failure keeps it Ready for a
                    // retry.
                    file?.delete()
                    file = null
                    Phase.Idle
                } else {
                    Phase.Ready
                }
                // Refusals that retrying the same file cannot cure are remembered.
                if (status in REFUSALS) {
                    // Remembered by digest; automatic skips this release until start forgives it.
                    release?.let { refuse(context, it) }
                }
                // The notice goes out only when someone asked or the update is mandatory.
                report(failureText(status), asked || ApkUpdate.mandatory)
            }
        }
    }

    /** Installer statuses after which the same release is not retried automatically. */
    private val REFUSALS =
        setOf(
            PackageInstaller.STATUS_FAILURE_INVALID,
            PackageInstaller.STATUS_FAILURE_BLOCKED,
            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
        )

    /** Whether this release was refused before. */
    fun refused(context: Context, release: ApkRelease): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("refused", null) == release.sha256

    /**
     * Only one digest is remembered; refusing another release replaces it.
     */
    private fun refuse(
        context: Context,
        release: ApkRelease,
    ) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("refused", release.sha256)
            .apply()
    }

    // An explicit ask lifts a cached refusal; a bad file is refused again on verification.
    private fun forgive(context: Context) {
        // Removes the key outright, so refused returns false for every release.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove("refused")
            .apply()
    }

    /** Keeps [message] as the failure and, if [notify], posts it as an error notice. */
    private fun report(
        message: String,
        notify: Boolean,
    ) {
        // failure is kept even without a notice, so screens can still show it.
        failure = message
        if (notify) {
            Notices.add(Notices.Level.ERROR, tr("No se pudo actualizar", "The update failed"), message)
        }
    }

    /** One plain sentence for an installer status. */
    internal fun failureText(status: Int): String =
        when (status) {
            // Blocked, conflict and incompatible are also in REFUSALS, so these texts offer the
            // manual download page instead of Retry.
            PackageInstaller.STATUS_FAILURE_BLOCKED ->
                tr(
                    "Android bloqueó la instalación. Revisa Play Protect y los ajustes del teléfono, o baja la app de {0}.",
                    "Android blocked the installation. Check Play Protect and the phone's settings, or download the app from {0}.",
                    DOWNLOAD_PAGE,
                )

            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
            ->
                tr(
                    "Esta versión no se puede instalar encima de la tuya. Bájala de {0}.",
                    "This version cannot install over yours. Download it from {0}.",
                    DOWNLOAD_PAGE,
                )

            PackageInstaller.STATUS_FAILURE_STORAGE ->
                tr(
                    "No hay espacio para instalar. Libera espacio en el teléfono y toca Reintentar.",
                    "Not enough space to install. Free up some space on the phone and tap Retry.",
                )

            PackageInstaller.STATUS_FAILURE_ABORTED ->
                tr(
                    "Se canceló la instalación. Toca Instalar cuando quieras.",
                    "The installation was cancelled. Tap Install when you want.",
                )

            // Offers Retry because onStatus deletes an invalid file, so the next try downloads it
            // afresh.
            PackageInstaller.STATUS_FAILURE_INVALID ->
                tr(
                    "El archivo descargado no es válido. Toca Reintentar para descargarlo otra vez.",
                    "The downloaded file is not valid. Tap Retry to download it again.",
                )

            else ->
                tr(
                    "No se pudo instalar la actualización. Toca Reintentar.",
                    "The update could not be installed. Tap Retry.",
                )
        }

    /** Back in front: cancels a queued background install and resumes a waiting one. */
    fun onReturn(context: Context) {
        val app = context.applicationContext
        // A queued away install is cancelled whatever the phase, because the user is back.
        ApkAwayWorker.cancel(app)
        // If the permission was granted while away, the flow resumes as asked, so AskTap leads
        // straight to commit.
        if (phase == Phase.NeedsPermission && canInstall(app)) {
            scope.launch { proceed(app, asked = true) }
            return
        }
        // An optional Ready release stays parked; only a mandatory one is pushed again.
        if (phase == Phase.Ready && ApkUpdate.mandatory) {
            scope.launch { proceed(app, asked = false) }
        }
    }

    /** Schedules the install of a ready release for while the user is away. */
    fun whenAway(context: Context) {
        // Only a Ready release is scheduled; other phases schedule nothing.
        if (phase != Phase.Ready) return
        val app = context.applicationContext
        ApkAwayWorker.schedule(app)
    }

    /** Installs a ready or already kept release while the app is not in front. */
    internal suspend fun installAway(context: Context) {
        val app = context.applicationContext
        // Returns at once if the app came back to the front in the meantime.
        if (UpdateMoment.inFront) return
        if (phase == Phase.Ready) {
            proceed(app, asked = false)
            return
        }
        // Downloading, Installing and NeedsPermission are left alone.
        if (phase != Phase.Idle) return
        // reread can be replaced within this module; by default it calls ApkUpdate.onAppOpen with
        // arm = false.
        val arrived = reread(app) ?: return
        // Only bytes already on disk are installed from here.
        if (!kept(app, arrived)) return
        // Waits for the launched job, so the caller does not finish before prepare does.
        automaticAndWait(app, arrived, ApkUpdate.mandatory)
    }

    /** Reads the current release again. */
    internal var reread: suspend (Context) -> ApkRelease? = { ApkUpdate.onAppOpen(it, onScreen = false) }

    /** After a recording ends, a ready mandatory release is offered again. */
    fun afterRecording(context: Context) {
        // Same rule as onReturn: only a mandatory Ready release is offered again.
        if (phase == Phase.Ready && ApkUpdate.mandatory) {
            scope.launch { proceed(context, asked = false) }
        }
    }

    /** Jumps to this app's install-permission toggle. */
    fun openPermissionSettings(context: Context) {
        try {
            // Opens the per-app unknown-sources page; if it cannot open, a notice tells the user
            // the manual route.
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (error: Exception) {
            TechLog.e("update", "unknown sources settings unavailable", error)
            report(
                tr(
                    "No se pudo abrir el ajuste de instalar apps. Ábrelo en Ajustes › Apps › Alrerix.",
                    "The install apps setting could not open. Open it in Settings › Apps › Alrerix.",
                ),
                true,
            )
        }
    }

    /** Backs out of the permission screen; the ready APK keeps waiting. */
    fun dismissPermission() {
        // Other phases are left unchanged.
        if (phase == Phase.NeedsPermission) phase = Phase.Ready
    }

    /**
     * Leaves Downloading and Installing untouched. Otherwise it resets phase but keeps file and
     * release, so downloaded still sees the file and a later prepare skips the download.
     */
    fun hide() {
        if (phase !is Phase.Downloading && phase != Phase.Installing) {
            phase = Phase.Idle
            requested = false
        }
    }

    fun cancel() {
        // fetch stops at its next ensureActive or delay, and prepare then sets Idle. A parked
        // Ready phase is not changed.
        job?.cancel()
        requested = false
    }

    /** Whether the update notice is visible. */
    internal fun noticeShows(
        phase: Phase,
        requested: Boolean,
        silent: Boolean,
        failed: Boolean,
        offered: Boolean,
    ): Boolean =
        when {
            // Checked in order, so a failure always shows. Example: Ready, not requested, silent
            // and offered gives false, because the install can go through without the user.
            failed -> true
            phase is Phase.Downloading || phase == Phase.Installing -> requested
            phase == Phase.Ready || phase == Phase.NeedsPermission ->
                requested || (!silent && offered)

            else -> offered
        }

    /** Drops everything after a confirmed install: state, cached files and the notification. */
    fun clear(context: Context) {
        // Ignored during a download, so a running fetch keeps its files.
        if (phase is Phase.Downloading) return
        phase = Phase.Idle
        requested = false
        failure = null
        file = null
        release = null
        // Removes every cached APK and partial of every version.
        File(context.cacheDir, DIR).deleteRecursively()
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION)
    }

    // -- internals ---------------------------------------------------------

    /**
     * Only a network that advertises NET_CAPABILITY_NOT_METERED passes; an
     * unreadable one counts as metered.
     */
    private fun unmetered(context: Context): Boolean =
        try {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val active = manager?.activeNetwork
            val net: NetworkCapabilities? = manager?.getNetworkCapabilities(active)
            // A missing manager, network or capability set all count as metered.
            net?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
        } catch (error: Exception) {
            TechLog.w("update", "network unreadable: ${error.message}")
            false
        }

    /** Announces a ready install once per version. */
    private fun notifyReady(
        context: Context,
        version: String,
    ) {
        // Compared with the last announced version, so repeated holds of one release post once;
        // onReplaced removes the key.
        val state = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (state.getString("notified", null) == version) return
        post(
            context,
            title = tr("Alrerix {0} lista para instalar", "Alrerix {0} is ready to install", version),
            text = tr("Toca para instalarla. Tus notas se quedan.", "Tap to install it. Your notes stay."),
        )
        // Recorded even when post returned early because notifications were disabled.
        state.edit().putString("notified", version).apply()
    }

    private fun post(
        context: Context,
        title: String,
        text: String,
    ) {
        try {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            if (!manager.areNotificationsEnabled()) return
            // Creating a channel with an existing id is allowed, so this runs on every post.
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    tr("Actualizaciones", "Updates"),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
            // An immutable intent with NOTIFICATION as request code; UPDATE_CURRENT replaces an
            // earlier one with the same code.
            val open =
                PendingIntent.getActivity(
                    context,
                    NOTIFICATION,
                    AppReturn.into(Intent(context, MainActivity::class.java)),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            manager.notify(
                NOTIFICATION,
                Notification
                    .Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .build(),
            )
        } catch (error: Exception) {
            TechLog.e("update", "update notification failed", error)
        }
    }

    /** Thrown when a commit must not go out while capturing. */
    private class Busy : Exception()

    /** Thrown when a downloaded release must never be installed. */
    class Rejected(message: String) : IllegalStateException(message)

    /** After the app was replaced: announces the version the commit recorded, once. */
    fun onReplaced(context: Context) {
        val state = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val version = state.getString("reopen", null) ?: return
        /**
         * Both keys are removed before the version comparison, so the announcement happens at most
         * once, even when it is skipped.
         */
        state.edit().remove("reopen").remove("notified").apply()
        /**
         * Posts only when the running version equals the one recorded at commit.
         */
        if (version != AppMinimum.installedVersion) return
        post(
            context,
            title = tr("Alrerix {0} instalada", "Alrerix {0} installed", version),
            text = tr("Toca para abrirla.", "Tap to open it."),
        )
    }
}
