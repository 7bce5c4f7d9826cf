package com.alrerix.android

import android.content.Context
import com.alrerix.android.net.AuthClient
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.ui.Access
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick

/**
 * A stand-in for the sign-in service and the backend: the code exchange answers with a session,
 * every other call with an empty success. [answers] holds replies and [failures] error messages by
 * Convex function path.
 */
class TestBackend : AutoCloseable {
    val token: String = listOf(
        JSONObject().put("alg", "none"),
        JSONObject().put("sub", "user-1|s1").put("iss", "https://issuer.test").put("exp", 4_000_000_000L),
    ).joinToString(".", postfix = ".sig") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toString().toByteArray()) }
    val answers = mutableMapOf<String, Any>()
    val failures = mutableMapOf<String, String>()
    val codes = mutableListOf<String>()
    /** The body of every backend call, in order. */
    val calls: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrDefault(JSONObject())
                if (request.path == "/desktop-exchange") {
                    codes += body.optString("code")
                    return MockResponse().setBody(JSONObject().put("jwt", token).put("refreshToken", "r1").toString())
                }
                calls += body
                failures[body.optString("path")]?.let {
                    return MockResponse().setBody(JSONObject().put("status", "error").put("errorMessage", it).toString())
                }
                val value = answers[body.optString("path")] ?: JSONObject.NULL
                return MockResponse().setBody(JSONObject().put("status", "success").put("value", value).toString())
            }
        }
        start()
        val base = url("/").toString().trimEnd('/')
        AuthClient.siteUrl = base
        AuthClient.actionUrl = base
        ConvexClient.CONVEX_URL = base
    }

    /** Keeps a session the way the app does after a successful code exchange. */
    fun signIn(context: Context) = check(runBlocking { Access.exchange(context, "code-1") })

    override fun close() = server.shutdown()
}

/** Waits until a node with [tag] is in the tree (merged or not). */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitForTag(tag: String, timeoutMillis: Long = 15_000) = try {
    waitUntil(timeoutMillis) { onAllNodes(androidx.compose.ui.test.hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    println(onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = 80))
    throw e
}

/** Starts MainActivity with [intent], by default the launcher's. */
fun launchApp(context: Context, intent: android.content.Intent = android.content.Intent(android.content.Intent.ACTION_MAIN)
    .addCategory(android.content.Intent.CATEGORY_LAUNCHER)): androidx.test.core.app.ActivityScenario<MainActivity> =
    androidx.test.core.app.ActivityScenario.launch(intent.setClass(context, MainActivity::class.java))

/**
 * Lets MainActivity start under Robolectric: the guard's nested Looper.loop would never return on the
 * paused main looper, and the view-model factory kept from an earlier test would hand AppViewModel that
 * test's Application.
 */
fun skipModuleGuard() {
    com.alrerix.android.diagnostics.ModuleGuard::class.java.getDeclaredField("installed")
        .apply { isAccessible = true }.setBoolean(com.alrerix.android.diagnostics.ModuleGuard, true)
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

/** Skips the welcome guide, which shows once a process, when it is on screen. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.skipGuide() {
    if (onAllNodes(androidx.compose.ui.test.hasTestTag("guide-skip")).fetchSemanticsNodes().isNotEmpty()) {
        onAllNodes(androidx.compose.ui.test.hasTestTag("guide-skip"))[0].performClick()
    }
}
