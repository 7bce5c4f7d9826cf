/*
 * Records the view model's current error in Notices and TechLog, shows it in a snackbar, then
 * clears it. It can also open the notices screen.
 */
package com.alrerix.android

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.SnackbarVisuals
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.ui.ActivityNav
import com.alrerix.android.ui.AppViewModel
import com.alrerix.android.ui.NoticeVisuals

/**
 *
 * Dismissed only if the error wasn't superseded meanwhile, so a newer error stays in place.
 */
class ErrorSnackbarShower(
    private val vm: AppViewModel,
    private val snackbar: SnackbarHostState,
    private val noticesLabel: String,
) {
    suspend fun show() {
        // With no error, nothing is logged or shown.
        val error = vm.error ?: return
        Notices.add(Notices.Level.ERROR, error)
        TechLog.w("app", error)
        // Only signed-in users get the notices action button; for anyone else the snackbar has no
        // action.
        val action = if (vm.signedIn) noticesLabel else null
        val result = snackbar.showSnackbar(NoticeVisuals(error, action, true))
        if (vm.error == error) vm.dismissError()
        // showSnackbar suspends until the snackbar is gone, so this check sees whether the user
        // tapped the action.
        if (result == SnackbarResult.ActionPerformed) ActivityNav.notices = true
    }
}
