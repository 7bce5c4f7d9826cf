/*
 * Wraps the view model's trialStartShown as a no-argument callback bound to that instance.
 */
package com.alrerix.android.ui

fun trialStartShownAction(viewModel: AppViewModel): () -> Unit = viewModel::trialStartShown
