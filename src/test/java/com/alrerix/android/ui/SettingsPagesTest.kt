/*
 * Renders SettingsScreen inside AlrerixTheme, clicks through its pages, then reads the results
 * back from Android services and the shared preferences files the app uses. The shown page is a
 * mutable state passed to the screen together with a callback that replaces it, so the test can
 * jump back to Home between sections through runOnIdle. ThemeController's night mode applier is
 * swapped for one that only records the requested mode. The After method restores the applier and
 * resets theme, modules and language, so each test starts from the same settings.
 */
package com.alrerix.android.ui

import android.app.LocaleManager
import android.app.UiModeManager
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A choice made on a settings page is kept where the app reads it. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    @get:Rule
    val rule = createComposeRule()
    private val app: android.app.Application = ApplicationProvider.getApplicationContext()
    /**
     * Opens a named private preferences file, the store the assertions below expect each choice to
     * be written to.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Captured when the test object is built, so reset can put the original applier back after the
     * test replaces it.
     */
    private val applier = ThemeController.nightModeApplier

    @After
    fun reset() {
        ThemeController.resetForTest()
        ThemeController.nightModeApplier = applier
        AppSettings.resetModules(app)
        // An empty language tag is passed to undo the Deutsch choice made in the test.
        AppSettings.setAppLanguage(app, "")
    }

    @Test
    fun appearanceLanguageAndModulesAreStored() {
        val nights = mutableListOf<Int>()
        // Records each night mode value ThemeController asks for instead of applying it, so the
        // last one can be compared with UiModeManager.MODE_NIGHT_YES.
        ThemeController.nightModeApplier = { _, night -> nights += night }
        val model = AppViewModel(app)
        var page by mutableStateOf(SettingsPage.Home)
        rule.setContent {
            // Only the page and its change callback are used here; the four remaining callbacks do
            // nothing.
            AlrerixTheme { SettingsScreen(model, page, SettingsPage.Home, { page = it }, {}, {}, {}, {}) }
        }
        rule.onNodeWithText("General").performClick()
        rule.onNodeWithText("App language").performClick()
        rule.onNodeWithText("Deutsch").performScrollTo().performClick()
        rule.waitForIdle()
        // The language choice is read back from LocaleManager's application locales as the tag
        // "de".
        assertEquals("de", app.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags())

        // Flips the module toggle whose content description is the L.Tasks.res string. The test
        // then expects module 1 hidden and the id stored as the string "1" in hiddenModules.
        rule.onNode(isToggleable() and hasContentDescription(app.getString(L.Tasks.res))).performScrollTo().performClick()
        assertFalse(AppSettings.moduleVisible(1))
        assertEquals(setOf("1"), prefs("alrerix-settings").getStringSet("hiddenModules", null))

        rule.runOnIdle { page = SettingsPage.Home }
        rule.onNodeWithText("Appearance").performClick()
        // The mode tabs scroll sideways inside the page, so the page itself is scrolled to them.
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("Skin"))).performTouchInput { swipeUp() }
        rule.onNodeWithText("Dark").performClick()
        rule.onNodeWithContentDescription("Midnight Navy").performScrollTo().performClick()
        // The choice must show both in ThemeController's live state and in the alrerix-theme
        // preferences, stored there as "dark" and the skin's enum name.
        assertEquals(ThemeMode.Dark, ThemeController.mode)
        assertEquals(Skin.MidnightNavy, ThemeController.skin)
        assertEquals("dark", prefs("alrerix-theme").getString("mode", null))
        assertEquals("MidnightNavy", prefs("alrerix-theme").getString("skin", null))
        assertEquals(UiModeManager.MODE_NIGHT_YES, nights.last())

        // About lists what changed in this version, from the notes the app carries.
        rule.runOnIdle { page = SettingsPage.Home }
        rule.onNodeWithText("About").performScrollTo().performClick()
        rule.onNodeWithText("What's new").performClick()
        // Finds the entry node by the test tag built from its version string, which proves the
        // notes were read and listed.
        rule.onNodeWithTag("whats-new-0.364.0").assertExists()
    }
}
