package com.alrerix.android

import standin.StandInBackend
import standin.pointApp
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import android.os.Looper
import androidx.compose.ui.test.hasText
import com.alrerix.android.net.AuthStore
import org.robolectric.Shadows.shadowOf
import com.alrerix.android.ui.AppViewModel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A pasted code or the alrerix://auth?code= link signs in; signing out from a pending deletion ends signed out. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    init { skipModuleGuard() }

    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend().apply { pointApp() }

    @After
    fun stop() = backend.close()

    @Test
    fun aPastedCodeSignsInAndOpensWhatWasSharedMeanwhile() {
        launchApp(context).use { scenario ->
            // Text shared while signed out is held, and becomes a note once signed in.
            lateinit var vm: AppViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            vm.shareTextAsNote("Milk, eggs", "Groceries")
            // The keyboard's Go key sends the code (the notice about the share covers the Sign in button).
            rule.onNodeWithTag("access-code").performScrollTo().performTextInput("  code-7 ")
            rule.onNodeWithTag("access-code").performImeAction()
            // Signed in, the held share opens as its note.
            rule.waitForTag("note-editor")
            val end = System.currentTimeMillis() + 60_000
            while (rule.onAllNodes(hasText("Milk, eggs"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
                check(System.currentTimeMillis() < end) { "the held share did not open" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertEquals(backend.accounts.user, backend.accounts.userOf("Bearer " + AuthStore.token(context)))
        }
    }

    @Test
    fun deepLinkSignsInToAPendingDeletionThatSignsOut() {
        // The account's deletion was asked for on the web page.
        backend.store.space(backend.accounts.user).rows("accountDeletion")[backend.accounts.user] = JSONObject().put("purgeAt", System.currentTimeMillis() + 86_400_000L)
        launchApp(context, Intent(Intent.ACTION_VIEW, Uri.parse("alrerix://auth?code=deep-9"))).use {
            rule.waitForTag("account-deletion")
            rule.onNodeWithText("Sign out").performClick()
            rule.waitForTag("access-signin")
            rule.onNodeWithTag("access-signin").assertIsDisplayed()
            assertNull(AuthStore.token(context))
        }
    }
}
