/*
 * Exposes disconnectDrive as a no-argument callback bound to this view model.
 */
package com.alrerix.android.documents

private fun DocumentsViewModel.disconnectDriveAction(): () -> Unit = this::disconnectDrive
