/*
 * Signs the test in the way the app does after a code exchange: Access.exchange posts the code to
 * AuthClient's site, here a MockWebServer, and keeps the session it answers with. Files to share
 * are served by a small content provider, as another app would offer them.
 */
package com.alrerix.android.net

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.alrerix.android.ui.Access
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object FilesTestAccount {
    val token: String = listOf(
        JSONObject().put("alg", "none"),
        JSONObject().put("sub", "user-7|s1").put("iss", "https://issuer.test").put("exp", 4_000_000_000L),
    ).joinToString(".", postfix = ".sig") {
        Base64.getUrlEncoder().withoutPadding().encodeToString(it.toString().toByteArray())
    }

    /** Signs in through a one-off server that answers the code exchange. */
    fun signIn(context: Context) {
        MockWebServer().use { auth ->
            auth.enqueue(MockResponse().setBody(JSONObject().put("jwt", token).put("refreshToken", "r1").toString()))
            AuthClient.siteUrl = auth.url("/").toString().trimEnd('/')
            check(runBlocking { Access.exchange(context, "code-1") })
        }
    }

    /** A content URI another app would share for a file named [name] holding [bytes]. */
    fun shared(context: Context, name: String, bytes: ByteArray): Uri {
        val file = File(context.cacheDir, "shared").apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) }
        Robolectric.setupContentProvider(SharedFiles::class.java, "files.test")
        // Robolectric's file descriptors need java.io opened to reflection, so the stream is served directly.
        return Uri.parse("content://files.test/$name").also { uri ->
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        }
    }

    class SharedFiles : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.cacheDir, "shared/${uri.lastPathSegment}")
        override fun onCreate() = true
        override fun getType(uri: Uri) = if (uri.toString().endsWith(".mp3")) "audio/mpeg" else "audio/mp4"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME)).let { columns ->
                MatrixCursor(columns).apply {
                    addRow(columns.map { if (it == OpenableColumns.SIZE) file(uri).length() else file(uri).name })
                }
            }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
