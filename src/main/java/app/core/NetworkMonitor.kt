/*
 * Exposes internet availability as a cold Flow of Booleans. Each collector first gets the current
 * state, read from the active network's capabilities. A callback registered for validated internet
 * over Wi-Fi or cellular then sends true when such a network appears. On loss it sends whether any
 * tracked network remains, and the callback is unregistered when collection ends.
 */
package app.core

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.channelFlow

internal class NetworkMonitor(
    private val connectivityManager: ConnectivityManager,
) {
    val networkState = channelFlow<Boolean> {
        val networkStateCallback = NetworkStateCallback(channel)
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        // This is sent before registering so that collectors get a value at once. It checks only
        // INTERNET, not VALIDATED or transport, so it can differ from later callback values.
        trySend(isInternetCapable())

        connectivityManager.registerNetworkCallback(networkRequest, networkStateCallback)

        awaitClose { connectivityManager.unregisterNetworkCallback(networkStateCallback) }
    }

    private fun isInternetCapable(): Boolean {
        val activeNetwork = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return activeNetwork?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    }

    private class NetworkStateCallback(
        private val channel: SendChannel<Boolean>,
    ) : ConnectivityManager.NetworkCallback() {
        /**
         * Tracks the networks that currently match, so losing one of two, such as Wi-Fi while
         * cellular stays up, still sends true.
         */
        private val networks = mutableSetOf<Network>()

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            synchronized(networks) { networks.add(network) }
            channel.trySend(true)
        }

        override fun onLost(network: Network) {
            val anyLeft = synchronized(networks) {
                networks.remove(network)
                networks.isNotEmpty()
            }
            channel.trySend(anyLeft)
            super.onLost(network)
        }
    }
}
