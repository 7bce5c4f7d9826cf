/*
 * Puts the given pending-provider text into the view model's error field.
 */
package com.alrerix.android.ui

fun showProviderPending(vm: AppViewModel, providerPending: String) {
    vm.error = providerPending
}
