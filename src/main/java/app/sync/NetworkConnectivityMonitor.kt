/*
 * Tracks whether the device is online and publishes that as a StateFlow. Construction needs an
 * Android Context from the platform context, then registers a request for internet over Wi-Fi,
 * cellular, Ethernet or Bluetooth. The callback sets the flag true on availability and false on
 * loss, and rechecks the active network's transport on capability changes. The flag reads false
 * until the first callback arrives.
 */
package app.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NetworkConnectivityMonitor(platformContext: PlatformContext?) {
    private val connectivityManager: ConnectivityManager
    /**
     * Construction fails when the platform context is null or its misc context is not an Android
     * Context.
     */
    private val context = (platformContext?.platformMiscContext as? Context)
        ?: throw IllegalStateException("Require Android's Context")
    private val onlineState = MutableStateFlow(false)
    val onlineStateFlow: StateFlow<Boolean> = onlineState
    private val networkCallback: ConnectivityManager.NetworkCallback

    private val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        .build()

    init {

        // Every callback overwrites the one shared flag, so the latest event wins whichever
        // network sent it.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                onlineState.value = true
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                // Derived from the system's active network, not from the network passed in.
                onlineState.value = hasInternetTransport()
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                onlineState.value = false
            }
        }

        connectivityManager = ContextCompat.getSystemService(context, ConnectivityManager::class.java) as ConnectivityManager
        connectivityManager.requestNetwork(networkRequest, networkCallback)
    }

    fun hasInternetTransport(): Boolean {
        // No active network, or no capabilities for it, counts as offline.
        val nw = connectivityManager.activeNetwork ?: return false
        val actNw = connectivityManager.getNetworkCapabilities(nw) ?: return false
        // True only when the active network uses one of the four transports named in the request;
        // any other transport gives false.
        return when {
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
            else -> false
        }
    }
}
