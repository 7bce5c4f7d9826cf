/*
 * Recomputes the online flag from current connectivity rather than simply setting it false.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Connectivity

suspend fun AppViewModel.updateOnlineFromConnectivity(): Unit { online = Connectivity.online(ctx) }
