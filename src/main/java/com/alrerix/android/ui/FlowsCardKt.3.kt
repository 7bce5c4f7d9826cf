/*
 * A private helper whose Nothing return type lets a throw stand in expressions.
 */
package com.alrerix.android.ui

// Throws the given throwable unchanged, with its type taken from the caller.
private inline fun <T : Throwable> rethrow(thrown: Throwable): Nothing {
    // T is not reified, so this cast is unchecked and never fails.
    throw thrown as T
}
