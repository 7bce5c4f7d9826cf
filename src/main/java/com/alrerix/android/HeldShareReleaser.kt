/*
 * Releases the view model's held share, but only when signed in.
 */
package com.alrerix.android

import com.alrerix.android.ui.AppViewModel

class HeldShareReleaser(private val vm: AppViewModel) {
    fun run() {
        if (vm.signedIn) vm.releaseHeldShare()
    }
}
