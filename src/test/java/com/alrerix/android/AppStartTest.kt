package com.alrerix.android

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.alrerix.android.diagnostics.ModuleGuard
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    init {
        // The guard's nested Looper.loop would never return on Robolectric's paused main looper.
        ModuleGuard::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(ModuleGuard, true)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsFromTheLauncher() {
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString(maxDepth = 60))
    }
}
