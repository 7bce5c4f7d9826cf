/*
 * Builds the bubble notice row of the settings screen, plus a helper that returns a String state's
 * value. Tapping the row and toggling its trailing switch both go through one change function and
 * share one MutableState. That function asks SystemEntry.setNotice to store the choice and shows
 * an error notice when the call returns false.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.alrerix.android.R
import com.alrerix.android.system.SystemEntry

private fun audioPageValue(state: State<String>): String = state.value

// Saves the bubble notice preference; the switch state only changes when the system accepted it.
private fun bubbleNoticeSettingChange(context: Context, state: MutableState<Boolean>, enabled: Boolean) {
    if (!SystemEntry.setNotice(context, enabled)) {
        InAppNotices.show(context.getString(R.string.notes_local_error), isError = true)
        return
    }
    state.value = enabled
}

@Composable
private fun bubbleNoticeSettingContent(s: String, context: Context, state: MutableState<Boolean>) {
    SettingsRow(
        icon = "notifications",
        label = s,
        sub = stringResource(R.string.settings_bubble_notice_sub),
        onClick = remember(context) {
            {
                // Tapping the row inverts the current value, so a row showing true asks the system
                // for false.
                val next = !state.value
                bubbleNoticeSettingChange(context, state, next)
            }
        },
        trailing = {
            Box(Modifier.testTag("settings-bubble-notice")) {
                // Reading the state here redraws the switch whenever the change function accepts a
                // new value.
                val enabled = state.value
                val onCheckedChange = remember(context) { { checked: Boolean -> bubbleNoticeSettingChange(context, state, checked) } }
                LibrarySwitch(checked = enabled, onCheckedChange = onCheckedChange, contentDescription = s)
            }
        },
    )
}
