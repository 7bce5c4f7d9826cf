/*
 * Wraps System.currentTimeMillis as a function object returning wall-clock milliseconds.
 */
package com.alrerix.android.ui

private class CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
