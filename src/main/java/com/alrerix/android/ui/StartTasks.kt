/*
 * Switches the app view model into its tasks mode.
 */
package com.alrerix.android.ui

internal fun startTasks(vm: AppViewModel) {
    vm.enterTasks()
}
