/*
 * Routes an error through the Context fail extension with the owner and view model.
 */
package com.alrerix.android.ui

import android.content.Context

fun reportFailure(context: Context, owner: String, vm: AppViewModel, actionError: String) {
    context.fail(owner, vm, actionError)
}
