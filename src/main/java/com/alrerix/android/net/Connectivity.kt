/*
 * Answers whether the active network declares internet capability, read through
 * ConnectivityManager; if the state cannot be read, the error is logged and the answer is true.
 */
package com.alrerix.android.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

/**
 * Tells whether the active network offers internet. When the state cannot be read,
 * the device counts as online.
 */
object Connectivity {

    fun online(context: Context): Boolean = try {
        val network = context.getSystemService(ConnectivityManager::class.java)!!
        // getNetworkCapabilities gives null when there is no active network, and the comparison
        // with true turns that null into false.
        network.getNetworkCapabilities(network.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (error: Exception) {
        Log.e("Connectivity", "Cannot read the network state", error)
        true
    }
}
