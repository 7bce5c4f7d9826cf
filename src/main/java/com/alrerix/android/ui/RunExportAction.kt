/*
 * Wraps runExport as a callback taking a format and a flag, bound to that view model.
 */
package com.alrerix.android.ui

fun runExportAction(viewModel: AppViewModel): (ExportFormat, Boolean) -> Unit = viewModel::runExport
