/*
 * Wraps the view model's uploadPending as a no-argument callback bound to that instance.
 */
package com.alrerix.android.ui

fun uploadPendingAction(viewModel: AppViewModel): () -> Unit = viewModel::uploadPending
