/*
 * Reads a small JSON manifest, checks that every download link is an APK under the fixed downloads
 * prefix with a hex SHA-256, and turns it into an ApkRelease. onAppOpen is the entry point. It
 * fetches the manifest when shouldFetch allows, caches it in the "apk_update" preferences, then
 * uses decide, required and the minimum, installer and waiting helpers to set the
 * Compose-observable available, notice and mandatory fields and the UpdateGate values. How often a
 * notice appears depends on a shown-notice record in the same preferences file. onAppOpen and
 * snooze write that record, and decide reads it. The decision functions take the clock and build
 * code as parameters instead of reading them themselves.
 */
package com.alrerix.android.system

import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * Actualizaciones del propio APK por descarga directa: lee el manifest, decide el aviso que se
 * muestra y si la actualización es obligatoria.
 */
object ApkUpdate {
    /** Manifest del canal rolling. */
    internal var MANIFEST_URL = "https://downloads.vendor.example/android/rolling/app-android.json"

    /** Tope de tamaño del manifest: uno mayor se descarta. */
    const val MANIFEST_MAX_BYTES = 64 * 1024L

    /** Solo se aceptan enlaces https bajo este host y este prefijo. */
    internal var DOWNLOADS_HOST = "downloads.vendor.example"
    /**
     * ownApk checks both this literal string prefix and the parsed host and port, so a link must
     * pass both tests.
     */
    private val DOWNLOADS get() = "https://$DOWNLOADS_HOST/android/"

    /** Antigüedad del último chequeo a partir de la cual se vuelve a pedir el manifest. */
    const val CHECK_INTERVAL_MS = 4 * 60 * 60 * 1000L

    /** Espera tras un fallo de descarga antes de reintentar. */
    const val RETRY_AFTER_FAILURE_MS = 60 * 60 * 1000L

    /** "Más tarde" para el aviso importante. */
    const val IMPORTANT_SNOOZE_MS = 4 * 60 * 60 * 1000L

    /** Espera entre avisos informativos a partir del segundo. */
    const val LATER_INTERVAL_MS = 72 * 60 * 60 * 1000L

    /** Espera entre el primer y el segundo aviso informativo. */
    const val NOTICE_AGAIN_MS = 24 * 60 * 60 * 1000L

    /** Ventana desde la última apertura en la que la app cuenta como en uso. */
    const val IN_USE_MS = 14 * 24 * 60 * 60 * 1000L

    /** Tope de los textos de «importantReason». */
    const val REASON_MAX_CHARS = 280

    /** Ruta del endpoint de versión mínima. */
    const val MINIMUM_PATH = "/v1/app/minimum-version"

    /**
     * SharedPreferences file holding the cached manifest, the checkedAt, failedAt and openedAt
     * timestamps, and the shown-notice record.
     */
    private const val PREFS = "apk_update"

    /**
     * Only onAppOpen sets this, and only when it really fetched: true if the download failed or
     * its body did not parse. When throttling skips the check it keeps its previous value.
     */
    var lastCheckFailed: Boolean = false
        private set

    /**
     * Non-null only when the cached manifest parses and its versionCode is above the build's own;
     * onAppOpen rewrites it on every call.
     */
    var available: ApkRelease? by mutableStateOf(null)
        private set

    /**
     * later and snooze can clear this. onAppOpen overwrites it only with a non-None notice or when
     * no update exists, so a dismissed notice stays hidden until decide produces one again.
     */
    var notice: UpdateNotice by mutableStateOf(UpdateNotice.None)
        private set

    /**
     * onAppOpen also copies this value into UpdateGate.required.
     */
    var mandatory: Boolean by mutableStateOf(false)
        private set

    /** Cliente del manifest: no sigue redirecciones. */
    private val manifestHttp by lazy {
        // With redirects off, a 3xx answer is not successful, so fetch returns null instead of
        // reading a manifest from another location.
        ApiClient.http.newBuilder().followRedirects(false).followSslRedirects(false).build()
    }

    val installedVersion: String
        get() = AppMinimum.installedVersion

    val enabled: Boolean
        get() = true

    /** Lee el manifest; null si no es válido o no apunta a un APK propio. */
    fun parse(text: String, abis: List<String> = (Build.SUPPORTED_ABIS ?: emptyArray<String>()).toList()): ApkRelease? = try {
        // A missing url, version or versionCode key, or text that is not JSON, throws and ends in
        // the catch below, giving null.
        val json = JSONObject(text)
        val url = json.getString("url")
        val version = json.getString("version")
        val code = json.getInt("versionCode")
        val sha256 = json.optString("sha256").lowercase()
        val important = json.optJSONObject("importantReason")
        // The root url and sha256 must pass ownApk even when an ABI variant will be used, so a
        // manifest with only per-ABI links is rejected. Versions must be dotted digits: "1.4.2"
        // passes, "1.4-beta" does not.
        if (!ownApk(url, sha256) || !version.matches(Regex("""^\d+(\.\d+)*$""")) || code <= 0) {
            null
        } else {
            // Primera variante por ABI que sea un APK propio; si no hay, el APK de la raíz.
            val apks = json.optJSONObject("apks")
            // ABIs are tried in the device's listed order. A variant whose link or hash fails
            // ownApk is skipped, not fatal: with abis [arm64-v8a, armeabi-v7a] and only a valid
            // armeabi-v7a entry, that entry is chosen.
            val variant = abis
                .firstNotNullOfOrNull { abi ->
                    apks?.optJSONObject(abi)
                        ?.takeIf { ownApk(it.optString("url"), it.optString("sha256").lowercase()) }
                }
            val bundle = variant ?: json
            val bundleUrl = bundle.getString("url")
            val bundleSha = bundle.getString("sha256").lowercase()

            // optLong gives 0 for a missing size, and takeIf turns that into null.
            val size = bundle.optLong("size").takeIf { it > 0 }
            // importantSince is kept only when an importantReason object exists. Reasons are
            // trimmed, cut to REASON_MAX_CHARS, and blank becomes null, which isImportant then
            // treats as absent.
            val importantSince = json.optString("importantSince").takeIf { it.isNotBlank() && important != null }
            ApkRelease(
                version = version,
                versionCode = code,
                url = bundleUrl,
                sha256 = bundleSha,
                sizeBytes = size,
                importantSince = importantSince,
                reasonEs = important?.optString("es")?.trim()?.take(REASON_MAX_CHARS)?.ifEmpty { null },
                reasonEn = important?.optString("en")?.trim()?.take(REASON_MAX_CHARS)?.ifEmpty { null },
            )
        }
    } catch (e: Exception) {
        TechLog.e("update", "manifest unreadable", e)
        null
    }

    /** Enlace https propio, sin segmentos vacíos, relativos ni codificados, a un .apk con sha256 en hex. */
    private fun ownApk(raw: String, sha256: String): Boolean {
        // The parsed URL must serialise back to exactly the raw text, which rejects anything the
        // parser would normalise. Segments are checked in encoded form, so an encoded dot segment
        // is also refused through the '%' test.
        val url = raw.toHttpUrlOrNull() ?: return false
        return raw.startsWith(DOWNLOADS) && url.isHttps && url.host == DOWNLOADS_HOST && url.port == 443 &&
            url.toString() == raw && url.query == null && url.fragment == null && url.encodedPathSegments.firstOrNull() == "android" &&
            url.encodedPathSegments.none { it.isEmpty() || it == "." || it == ".." || it.contains('%') } &&
            raw.endsWith(".apk") && sha256.matches(Regex("""^[0-9a-f]{64}$"""))
    }

    fun parseMinimum(text: String): String? = AppMinimum.parse(text)

    fun rememberMinimum(context: Context, answer: String?): String? = AppMinimum.remember(context, answer)

    /** Obligatoria si hay una versión más nueva y la instalada está bajo el mínimo o la espera venció. */
    fun required(release: ApkRelease?, installedCode: Int, installedVersion: String, minimum: String?, overdue: Boolean = false): Boolean {
        // Both tests must agree: a higher versionCode whose version string is not newer than the
        // installed one (code 230, "1.2" against installed "1.2") is never required.
        if (release == null || release.versionCode <= installedCode) return false
        if (compareVersions(release.version, installedVersion) <= 0) return false
        return AppMinimum.below(installedVersion, minimum) || overdue
    }

    fun compareVersions(a: String, b: String): Int = AppMinimum.compare(a, b)

    /** Importante si trae motivo en ambos idiomas y la instalada es anterior a `importantSince`. */
    fun isImportant(release: ApkRelease, installedVersion: String): Boolean {
        // since must be strictly newer than the installed version: since "1.5" with installed
        // "1.4.9" is important, installed "1.5" is not.
        val since = release.importantSince
        return since != null && release.reasonEs != null && release.reasonEn != null &&
            compareVersions(since, installedVersion) > 0
    }

    fun decide(release: ApkRelease?, installedCode: Int, installedVersion: String, record: UpdateRecord?, now: Long): UpdateNotice {
        // An Important notice ignores the show counters. Only a snooze for the same version that
        // is still in the future hides it. A version not yet recorded gets Inline at once.
        if (release == null || release.versionCode <= installedCode) return UpdateNotice.None
        val sameVersion = record?.version == release.version
        if (isImportant(release, installedVersion)) {
            val snoozedUntil = record?.snoozedUntil
            return if (sameVersion && snoozedUntil != null && now < snoozedUntil) UpdateNotice.None else UpdateNotice.Important
        }
        if (!sameVersion) return UpdateNotice.Inline
        // record is non-null here because sameVersion can only be true when it is. Example: shows
        // 1, shownAt 0 → Inline again from now = 24 h. After that second show (shows 2), the next
        // needs 72 h.
        val wait = if (record!!.shows <= 1) NOTICE_AGAIN_MS else LATER_INTERVAL_MS
        return if (now - record.shownAt >= wait) UpdateNotice.Inline else UpdateNotice.None
    }

    /**
     * openedAt 0 (never stored) and a clock earlier than openedAt both count as not in use.
     */
    fun inUse(openedAt: Long, now: Long): Boolean =
        openedAt > 0 && now >= openedAt && now - openedAt < IN_USE_MS

    /** La actualización obligatoria bloquea salvo mientras se graba. */
    fun blocks(mandatory: Boolean, recording: Boolean): Boolean = mandatory && !recording

    /** Mientras se graba no se muestra ningún aviso. */
    fun visible(notice: UpdateNotice, recording: Boolean): UpdateNotice =
        if (recording) UpdateNotice.None else notice

    fun markOpened(context: Context, now: Long = System.currentTimeMillis()) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("openedAt", now).apply()
    }

    fun inUse(context: Context, now: Long = System.currentTimeMillis()): Boolean =
        inUse(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("openedAt", 0), now)

    /**
     * [lastCheckAt]: momento del último chequeo correcto. [failedAt]: momento del último fallo (0 si ninguno).
     * Un reloj que va hacia atrás también permite pedir.
     */
    fun shouldFetch(lastCheckAt: Long, now: Long, failedAt: Long = 0L): Boolean =
        (lastCheckAt <= 0 || now - lastCheckAt >= CHECK_INTERVAL_MS || now < lastCheckAt) &&
            (failedAt <= 0 || now - failedAt >= RETRY_AFTER_FAILURE_MS || now < failedAt)

    /** Chequeo al abrir la app: actualiza el estado de la actualización y devuelve la versión disponible. */
    suspend fun onAppOpen(context: Context, now: Long = System.currentTimeMillis(), force: Boolean = false, onScreen: Boolean = true): ApkRelease? {
        if (!enabled) return null
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var cached = prefs.getString("manifest", null)
        var minimumAnswer: String? = null
        // Example: checked at 10:00 and now 13:00, 3 h is under 4 h, so no fetch. Once 4 h have
        // passed, a failure at 12:30 still blocks until 13:30. force skips both waits.
        if (force || shouldFetch(prefs.getLong("checkedAt", 0), now, prefs.getLong("failedAt", 0))) {
            // A body that downloads but does not parse counts as a failure and leaves the previous
            // cached manifest in place. AppMinimum.fetch runs whatever the manifest outcome.
            val fresh = fetch()?.takeIf { parse(it) != null }
            minimumAnswer = AppMinimum.fetch()
            lastCheckFailed = fresh == null
            if (fresh != null) {
                cached = fresh
                // Removing failedAt on success stops the retry backoff from gating the next check.
                prefs.edit().putString("manifest", fresh).putLong("checkedAt", now).remove("failedAt").apply()
            } else prefs.edit().putLong("failedAt", now).apply()
        }

        // If the fetch was skipped or failed, the text cached by an earlier success is used, so an
        // offline open still sees a known update.
        val candidate = cached?.let(::parse)

        // 229: versionCode de esta compilación.
        val notice = decide(candidate, 229, installedVersion, readRecord(context), now)
        val available = candidate?.takeIf { it.versionCode > 229 }
        // pendingSince is null when nothing newer is available, and that null is what overdue
        // receives.
        val pendingSince = available?.let { UpdateMoment.pendingSince(context, installedVersion, now) }
        val overdue = UpdateMoment.overdue(pendingSince, now)
        val minimum = rememberMinimum(context, minimumAnswer)
        // Besides required, mandatory needs a newer available release that ApkInstaller.refused
        // does not reject.
        mandatory = required(candidate, 229, installedVersion, minimum, overdue)
            && available != null
            && !ApkInstaller.refused(context, available)
        com.alrerix.android.system.UpdateGate.why = UpdateMoment.why(AppMinimum.below(installedVersion, minimum), false)
        com.alrerix.android.system.UpdateGate.waitingDays = UpdateMoment.daysWaiting(pendingSince, now)
        com.alrerix.android.system.UpdateGate.required = mandatory
        this.available = available
        // Sin versión nueva se limpian el APK descargado y la espera pendiente.
        if (this.available == null) {
            ApkInstaller.clear(context)
            UpdateMoment.clearPending(context)
        }
        // Fuera de pantalla no se registra ni se cambia el aviso.
        if (!onScreen) return this.available

        // The record is written only when a notice is produced. shows grows for the same version
        // and restarts at 1 for a new one, and a snooze carries over only for the same version.
        if (notice != UpdateNotice.None) {
            candidate?.let { r ->
                val old = readRecord(context)
                val shows = if (old != null && old.version == r.version) old.shows + 1 else 1
                writeRecord(context, UpdateRecord(r.version, now, shows, old?.snoozedUntil.takeIf { old?.version == r.version }))
            }
        }
        // A None result with an update still available leaves the current notice as it was, so an
        // Inline notice shown earlier stays until later or snooze.
        if (notice != UpdateNotice.None || this.available == null) {
            this.notice = notice
        }
        return this.available
    }

    /** Descarga el manifest con tope de tamaño; null si falla o no cabe. */
    private suspend fun fetch(): String? = withContext(Dispatchers.IO) {
        // Any network or I/O exception is logged and turned into null, the same as an unsuccessful
        // answer.
        try {
            val req = Request.Builder().url(MANIFEST_URL).header("Cache-Control", "no-cache").build()
            manifestHttp.newCall(req).execute().use { res ->
                val source = res.body?.source()
                if (!res.isSuccessful) return@use null.also { TechLog.w("update", "manifest answered ${res.code}") }
                if (source == null) return@use null
                // request(n) is true once n bytes are buffered, so asking for the cap plus one
                // marks an oversized body. With a 65536-byte body it returns false after the whole
                // body is buffered, and that buffer is read.
                if (!source.request(MANIFEST_MAX_BYTES + 1)) return@use source.buffer.readUtf8()
                TechLog.w("update", "manifest larger than $MANIFEST_MAX_BYTES bytes")
                null
            }
        } catch (error: Exception) {
            TechLog.w("update", "manifest not reachable: ${error.message}")
            null
        }
    }

    /** Oculta el aviso hasta el próximo chequeo. */
    fun later() {
        // This change is only in memory; the next onAppOpen can bring the notice back if decide
        // yields one.
        notice = UpdateNotice.None
    }

    /** Pospone el aviso de la versión disponible [IMPORTANT_SNOOZE_MS]. */
    fun snooze(context: Context, now: Long = System.currentTimeMillis()) {
        // Does nothing when no update is available. A record for the same version is kept;
        // otherwise a new one starts with shows 1. decide then hides Important until now plus
        // IMPORTANT_SNOOZE_MS.
        val record = available ?: return
        val old = readRecord(context)?.takeIf { it.version == record.version }
        writeRecord(context, (old ?: UpdateRecord(record.version, now, 1)).copy(snoozedUntil = now + IMPORTANT_SNOOZE_MS))
        notice = UpdateNotice.None
    }

    fun readRecord(context: Context): UpdateRecord? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Without a stored shownVersion, no notice has been recorded yet.
        val version = prefs.getString("shownVersion", null) ?: return null
        return UpdateRecord(
            version = version,
            shownAt = prefs.getLong("shownAt", 0),
            shows = prefs.getInt("shows", 1),
            snoozedUntil = prefs.getLong("snoozedUntil", 0).takeIf { it > 0 },
        )
    }

    private fun writeRecord(context: Context, record: UpdateRecord) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("shownVersion", record.version)
            .putLong("shownAt", record.shownAt)
            .putInt("shows", record.shows)
            .apply {
                // The inner apply is Kotlin's scope function on the editor, and the outer apply()
                // is SharedPreferences.Editor.apply, which saves the edit. A null snooze removes
                // the key, so readRecord reads 0 and maps it back to null.
                record.snoozedUntil?.let { putLong("snoozedUntil", it) } ?: remove("snoozedUntil")
            }
            .apply()
    }
}
