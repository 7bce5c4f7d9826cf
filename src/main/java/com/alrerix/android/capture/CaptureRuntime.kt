/*
 * Keeps one capture store per app files directory, recovers it on first use, and schedules the
 * retry worker when the signed-in owner still has pending uploads. Owner ids come from the auth
 * token's claims, and callers see only the sessions whose owner matches.
 */
package com.alrerix.android.capture

import android.content.Context
import com.alrerix.android.flows.tr
import com.alrerix.android.net.AuthStore
import com.alrerix.android.work.RetranscribeWorker
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

class CaptureRuntime private constructor(context: Context) {
  // Reschedules the retry worker when the signed-in owner still has chunks waiting for upload.
  val store = CaptureStore(File(context.filesDir, "captures")).also {
    // Recovery runs first so that the pending-upload check below sees the recovered sessions.
    it.recover()
    // A scheduling failure is reported as a store issue instead of being thrown, so construction
    // still completes.
    if (it.sessions.value.any { s -> s.owner == owner(context) && s.chunks.any { chunk -> chunk.state == ChunkState.PENDING_UPLOAD } }) try { RetranscribeWorker.schedule(context) } catch (e: Exception) { it.report(CaptureIssue("No se pudo programar el reintento: ${e.message}", CaptureAction.RETRY)) }
  }

  companion object {
    private val instances = mutableMapOf<String, CaptureRuntime>()
    /**
     * Building a runtime does file recovery, so this entry point moves that work onto the IO
     * dispatcher.
     */
    suspend fun initialize(context: Context): CaptureRuntime = withContext(Dispatchers.IO) { get(context) }
    /**
     * Keyed by the canonical files path and synchronized, so repeated or concurrent calls share
     * one runtime per directory.
     */
    @Synchronized fun get(context: Context): CaptureRuntime {
      val key = context.filesDir.canonicalPath
      return instances.getOrPut(key) { CaptureRuntime(context.applicationContext) }
    }
    @Synchronized internal fun storeFor(root: File): CaptureStore? = instances.values.firstOrNull { it.store.root.canonicalFile == root.canonicalFile }?.store
    fun owner(context: Context): String? = ownerFromToken(AuthStore.token(context))
    // Owner id: hex SHA-256 of the token's issuer and subject (subject cut at '|').
    internal fun ownerFromToken(token: String?): String? = try {
      // Any failure yields null, such as a null token, a missing middle segment or a missing
      // subject.
      JSONObject(String(Base64.getUrlDecoder().decode(token!!.split('.')[1]), Charsets.UTF_8)).let { payload ->
        val sub = payload.getString("sub").substringBefore('|')
        require(sub.isNotBlank())
        val digest = MessageDigest.getInstance("SHA-256").digest("${payload.optString("iss")}\n$sub".toByteArray(Charsets.UTF_8))
        digest.joinToString("") { "%02x".format(it) }
      }
    } catch (_: Exception) { null }
    fun requireOwner(context: Context): String = owner(context) ?: throw IllegalArgumentException(tr("Inicia sesión con la cuenta dueña de la captura", "Sign in with the account that owns the capture"))
  }

  fun sessions(owner: String): Flow<List<CaptureSession>> = store.sessions.map { sessions -> sessions.filter { it.owner == owner } }
}
