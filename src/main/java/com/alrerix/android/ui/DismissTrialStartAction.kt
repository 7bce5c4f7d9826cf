/*
 * Wraps the view model's dismissTrialStart as a no-argument callback bound to that instance.
 */
package com.alrerix.android.ui

fun dismissTrialStartAction(viewModel: AppViewModel): () -> Unit = viewModel::dismissTrialStart
