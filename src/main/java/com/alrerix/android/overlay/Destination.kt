/*
 * Pairs an optional route with a reason, both fixed at construction.
 */
package com.alrerix.android.overlay

data class Destination(val route: Route? = null, val reason: String = "")
