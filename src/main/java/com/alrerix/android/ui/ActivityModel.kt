/*
 * Error code ActivityJob checks to offer plans and withhold retry.
 */
package com.alrerix.android.ui

const val NO_CREDITS = "no_credits"
