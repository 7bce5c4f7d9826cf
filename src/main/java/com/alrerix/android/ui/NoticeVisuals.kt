/*
 * Carries a notice's text and optional action to a Material 3 snackbar host, adding error and
 * stacked flags beyond the SnackbarVisuals interface.
 */
package com.alrerix.android.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals

/** Banner visuals: indefinite duration and a forced trailing dismiss action. */
class NoticeVisuals(
    override val message: String,
    override val actionLabel: String? = null,
    val error: Boolean = false,
    /** Whether the notice is stacked behind another one. */
    val stacked: Boolean = false,
) : SnackbarVisuals {
    override val withDismissAction: Boolean = true
    override val duration: SnackbarDuration = SnackbarDuration.Indefinite
}
