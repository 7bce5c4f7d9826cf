/*
 * Starts the app with launchApp on a 411×891 dp screen, exchanges a pasted code on the sign-in
 * screen, then clicks through the module bar's tabs and the menu, waiting by test tag for each
 * screen to appear. JUnit makes one instance per test, so each test gets its own backend, aimed at
 * by pointApp when the field is built and closed after the test.
 */
package com.alrerix.android

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInBackend
import standin.pointApp

/** As tools/start does, the launcher starts MainActivity against the stand-in backend; a pasted code signs in to the shell and its tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    /**
     * Declared first, so it runs before the rule and the backend below are built.
     */
    init { skipModuleGuard() }

    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend().apply { pointApp() }

    @After
    fun stop() = backend.close()

    @Test
    fun startsFromTheLauncher() {
        launchApp(context).use {
            rule.onNodeWithTag("access-signin").assertIsDisplayed()
            rule.onNodeWithTag("access-browser").assertIsDisplayed()
            rule.onNodeWithTag("access-code").performTextInput("code-1")
            rule.onNodeWithTag("access-exchange").performClick()
            rule.waitForTag("library")
            // A count of zero passes once the sign-in screen is gone, where onNodeWithTag would
            // fail on a missing node.
            rule.onAllNodesWithTag("access-signin").assertCountEquals(0)
            rule.onNodeWithTag("guide-skip").performClick()
            // Notes, Tasks, Boards and Graph are the module bar's tabs; Account is reached from the menu.
            val tabs = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasAnyAncestor(hasTestTag("compact-modules")))
            tabs.assertCountEquals(4)
            // Index 0 is the first tab, already showing, so index 0 clicks tabs[1] and waits for
            // "tasks", on up to tabs[3] and "graph-screen".
            listOf("tasks", "flows", "graph-screen").forEachIndexed { index, screen ->
                tabs[index + 1].performClick()
                rule.waitForTag(screen)
            }
            // The account entry is not among the tabs, so the menu is opened first.
            rule.onNodeWithTag("shell-menu").performClick()
            rule.waitForTag("shell-account")
            rule.onNodeWithTag("shell-account").performClick()
            rule.waitForTag("account-signout")
        }
    }
}
