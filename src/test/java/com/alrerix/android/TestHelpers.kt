package com.alrerix.android

import android.content.Context
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import com.alrerix.android.ui.Access
import kotlinx.coroutines.runBlocking
import standin.StandInBackend
import standin.pointApp

/** Points the app at [this] stand-in and keeps a session the way the app does after a successful code exchange. */
fun StandInBackend.signIn(context: Context) = check(runBlocking { pointApp(); Access.exchange(context, "code-1") })

/** Waits until a node with [tag] is in the tree (merged or not). */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitForTag(tag: String, timeoutMillis: Long = 60_000) = try {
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
 * paused main looper, the view-model factory kept from an earlier test would hand AppViewModel that
 * test's Application, and a notice an earlier test left on the process-wide notice host would cover
 * this test's screen.
 */
fun skipModuleGuard() {
    com.alrerix.android.diagnostics.ModuleGuard::class.java.getDeclaredField("installed")
        .apply { isAccessible = true }.setBoolean(com.alrerix.android.diagnostics.ModuleGuard, true)
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    com.alrerix.android.ui.InAppNotices.host.currentSnackbarData?.dismiss()
}

/** Skips the welcome guide, which shows once a process, when it is on screen. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.skipGuide() {
    val skip = onAllNodes(androidx.compose.ui.test.hasTestTag("guide-skip"))
    if (skip.fetchSemanticsNodes().isNotEmpty()) skip[0].performClick()
}

/** Runs the main looper until [done], failing after 60 s. */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
