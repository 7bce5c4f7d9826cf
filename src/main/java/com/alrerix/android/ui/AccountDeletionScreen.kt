/*
 * Shows a centred card telling the user that their account is scheduled for deletion on a given
 * day, or is already being purged. It reads `deletionPurging`, `error` and `keepingAccount` from
 * the view model and sends button taps back to `keepAccount` and `signOut`. Every string is picked
 * by `et` from a Spanish and an English variant.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

@Composable
fun AccountDeletionScreen(vm: AppViewModel, purgeAt: Long) {
    val palette = LocalNotesPalette.current
    // The purge timestamp is formatted once with the long month name and passed to `et` as the
    // argument for the `{0}` placeholder in the scheduled-deletion title.
    val day = formatDay(purgeAt, true)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(Space.lg)
            .testTag("account-deletion"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NexusCard {
            Column(verticalArrangement = Arrangement.spacedBy(Space.sm), horizontalAlignment = Alignment.Start) {
                // The title and the detail text both branch on `deletionPurging`, so the whole
                // card switches wording together when that flag changes.
                val title = if (vm.deletionPurging) {
                    et("Estamos borrando tu cuenta", "Your account is being deleted")
                } else {
                    et("Tu cuenta se borrará el {0}", "Your account will be deleted on {0}", day)
                }
                NText(title, size = 18, weight = FontWeight.SemiBold)
                val detail = if (vm.deletionPurging) {
                    et(
                        "Ya pasaron los 14 días y no se puede conservar. Cierra sesión para terminar.",
                        "The 14 days are over and it can no longer be kept. Sign out to finish.",
                    )
                } else {
                    et(
                        "Cerramos tu sesión en todos tus dispositivos. Hasta esa fecha tus datos siguen intactos. Después no se podrán recuperar.",
                        "You are signed out on all your devices. Until that date your data stays intact. After it, it cannot be recovered.",
                    )
                }
                NText(detail, size = 14, color = palette.sec)
                // The error line appears only while `vm.error` is non-null.
                vm.error?.let { NText(it, size = 13, color = palette.err) }
                // The keep option is offered only before purging starts, and it is disabled while
                // `vm.keepingAccount` is true.
                if (!vm.deletionPurging) {
                    PrimaryButton(et("Conservar mi cuenta", "Keep my account"), enabled = !vm.keepingAccount) {
                        vm.keepAccount()
                    }
                }
                // Sign-out is always shown, so it is the only action left once purging has begun.
                SecondaryButton(et("Cerrar sesión", "Sign out")) { vm.signOut() }
            }
        }
    }
}
