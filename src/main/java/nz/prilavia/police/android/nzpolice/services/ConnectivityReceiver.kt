/*
 * Turns each connectivity broadcast into a connected or disconnected flag and passes it to one
 * listener kept in the companion object. Broadcasts that arrive before a listener is set are
 * dropped. Each call to the setter replaces the previous listener.
 */
package nz.prilavia.police.android.nzpolice.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Tells the listener set through the companion whether the device is connected, on each
 * connectivity change broadcast.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the left side is null, which is not equal to true, so that case
        // counts as disconnected.
        val isConnected = connectivityManager.activeNetworkInfo?.isConnected == true
        listener?.onNetworkConnectionChanged(isConnected)
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {
        private var listener: ConnectivityReceiverListener? = null

        fun setConnectivityReceiverListener(listener: ConnectivityReceiverListener) {
            this.listener = listener
        }
    }
}
