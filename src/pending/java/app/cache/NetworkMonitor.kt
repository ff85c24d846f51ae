/*
 * Tracks whether any network offers internet and reports changes to a listener. Construction
 * registers a callback for internet-capable networks, and shutdown unregisters it. On each
 * available or lost event every network is rescanned, with the changed one judged by the event
 * rather than by its current capabilities, and the listener gets the overall result. isOnline
 * rescans using capabilities alone.
 */
package app.cache

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import coil.network.NetworkObserver

class NetworkMonitor(
    private val connectivityManager: ConnectivityManager,
    private val listener: NetworkObserver.Listener
) : NetworkObserver {
    
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            dispatchNetworkChange(network, true)
        }
        override fun onLost(network: Network) {
            dispatchNetworkChange(network, false)
        }
    }

    init {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Because registration happens in init, monitoring starts with construction and runs until
        // shutdown is called.
        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    private fun dispatchNetworkChange(network: Network, available: Boolean) {
        updateState(network, available)
    }

    private fun hasInternetCapability(network: Network): Boolean {
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        // Null capabilities count as no internet.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    private fun updateState(changedNetwork: Network, isAvailable: Boolean) {
        var hasInternet = false
        for (network in connectivityManager.allNetworks) {
            // Example: Wi-Fi is lost while mobile data still has internet, so the loop finds the
            // mobile network and reports true; if no other network has internet, it reports false.
            if (if (network == changedNetwork) isAvailable else hasInternetCapability(network)) {
                hasInternet = true
                break
            }
        }
        listener.onConnectivityChange(hasInternet)
    }

    override fun isOnline(): Boolean {
        var hasInternet = false
        for (network in connectivityManager.allNetworks) {
            if (hasInternetCapability(network)) {
                hasInternet = true
                break
            }
        }
        return hasInternet
    }

    override fun shutdown() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
