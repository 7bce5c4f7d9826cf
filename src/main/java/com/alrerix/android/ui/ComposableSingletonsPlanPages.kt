/*
 * Holds composable lambdas for the plan pages. Two wrappers take a composable block and draw it
 * inside a full-width Box styled with segment(0, 1), or inside a SettingsGroup. The other lambdas
 * are single items: a WebHint, and a SettingsValue label.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object ComposableSingletonsPlanPagesKt {
    internal val segmentContainer: @Composable (@Composable () -> Unit) -> Unit = { block ->
        Box(Modifier.fillMaxWidth().segment(0, 1)) {
            block()
        }
    }

    internal val settingsGroupContainer: @Composable (@Composable () -> Unit) -> Unit = { block ->
        SettingsGroup {
            block()
        }
    }

    internal val externalIndicator: @Composable () -> Unit = {
        WebHint()
    }

    internal val changeValue: @Composable () -> Unit = {
        SettingsValue(et("Cambiar", "Change"))
    }

    /**
     * Draws the same output as changeValue, the Spanish and English label pair passed to et.
     */
    internal val changeValueAlternate: @Composable () -> Unit = {
        SettingsValue(et("Cambiar", "Change"))
    }
}
