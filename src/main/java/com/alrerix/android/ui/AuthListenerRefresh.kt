/*
 * Refreshes the view model's auth state by delegating to refreshAuth.
 */
package com.alrerix.android.ui

internal fun AppViewModel.authListenerRefresh() = refreshAuth()
