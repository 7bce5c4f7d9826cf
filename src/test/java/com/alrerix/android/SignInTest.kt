package com.alrerix.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.alrerix.android.net.AuthStore
import com.alrerix.android.ui.AppViewModel
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2: a pasted code or the alrerix://auth?code= link signs in; signing out (also from a pending deletion) ends signed out. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    init { skipModuleGuard() }

    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = TestBackend()

    @After
    fun stop() = backend.close()

    @Test
    fun pastedCodeSignsInAndSignOutEndsSignedOut() {
        // Text shared while signed out is held, and becomes a note once signed in.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Milk, eggs").putExtra(Intent.EXTRA_SUBJECT, "Groceries")
        launchApp(context, share).use { scenario ->
            rule.onNodeWithTag("access-code").performScrollTo().performTextInput("  code-7 ")
            rule.onNodeWithTag("access-exchange").performClick()
            rule.waitForTag("library")
            assertEquals(listOf("code-7"), backend.codes)
            assertEquals(backend.token, AuthStore.token(context))
            lateinit var vm: AppViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            val end = System.currentTimeMillis() + 10_000
            while (vm.notes.none { it.title == "Groceries" } && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertTrue(vm.notes.any { it.title == "Groceries" })
            rule.onNodeWithTag("guide-skip").performClick()
            rule.onNodeWithTag("shell-menu").performClick()
            rule.waitForTag("shell-account")
            rule.onNodeWithTag("shell-account").performClick()
            rule.waitForTag("account-signout")
            rule.onNodeWithTag("account-signout").performClick()
            rule.waitForTag("signout-confirm")
            rule.onNodeWithTag("signout-confirm").performClick()
            rule.waitForTag("access-signin")
            assertNull(AuthStore.token(context))
        }
    }

    @Test
    fun deepLinkSignsInToAPendingDeletionThatSignsOut() {
        backend.answers["accountDeletion:status"] = JSONObject().put("purgeAt", System.currentTimeMillis() + 86_400_000L)
        launchApp(context, Intent(Intent.ACTION_VIEW, Uri.parse("alrerix://auth?code=deep-9"))).use {
            rule.waitForTag("account-deletion")
            assertEquals(listOf("deep-9"), backend.codes)
            rule.onNodeWithText("Sign out").performClick()
            rule.waitForTag("access-signin")
            rule.onNodeWithTag("access-signin").assertIsDisplayed()
            assertNull(AuthStore.token(context))
        }
    }
}
