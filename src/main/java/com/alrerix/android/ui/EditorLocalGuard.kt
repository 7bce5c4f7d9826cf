/*
 * Guards local-store work against an account switch. The !== identity check catches a replaced
 * store object even if an equal one is in place.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.LocalNotesStore

/**
 * Run [block] only while [vm] still uses [store] and is signed in; otherwise
 * fail with "account_changed".
 */
internal suspend fun editorLocalGuard(vm: AppViewModel, store: LocalNotesStore, block: () -> Unit) {
    if (vm.editorLocalStore() !== store || !vm.signedIn) {
        throw IllegalStateException("account_changed")
    }
    block()
}
