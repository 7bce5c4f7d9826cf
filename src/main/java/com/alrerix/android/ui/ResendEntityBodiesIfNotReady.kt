/*
 * Asks the view model to resend entity bodies only while entityPendingReady is false.
 */
package com.alrerix.android.ui

fun resendEntityBodiesIfNotReady(viewModel: AppViewModel) {
    if (!viewModel.entityPendingReady) viewModel.resendEntityBodies()
}
