/*
 * Keeps a snapshot of the current default network and returns it as JSON. `registerNetwork` gets
 * the `ConnectivityManager` and, on API 24 and later, registers one shared callback. From then on,
 * `onCapabilitiesChanged` overwrites the bandwidth, signal strength and network type fields.
 * `getSignal` reads those fields at any time. `unRegisterNetwork` removes the callback and drops
 * the manager. Below API 24 nothing is registered, so the fields keep their initial values of ""
 * and 0.
 */
package com.dh.ulibrary.common.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import com.dh.ulibrary.internal.log.LogUtils
import org.json.JSONObject

class NetStatus {
    /**
     * Set by `registerNetwork` and cleared by `unRegisterNetwork`. The callback also uses it to
     * look up the cellular subtype.
     */
    var connMgr: ConnectivityManager? = null

    companion object {
        private const val TAG = "dhu_Net Status"
        @JvmStatic
        val instance: NetStatus = Holder.holder
    }

    fun registerNetwork(activity: Activity) {
        connMgr = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connMgr?.registerDefaultNetworkCallback(networkCallback)
        }

    }

    fun unRegisterNetwork() {
        // Only API 24 and later registered the callback, and unregistering an unknown one throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connMgr?.unregisterNetworkCallback(networkCallback)
        }
        connMgr = null
    }


    /**
     * These fields hold the last reported values until the next capabilities change. They start at
     * "" and 0 before any callback arrives.
     */
    var networkType = ""
    var signalStrength = 0
    var downBandWith: Int = 0
    var upBandWith: Int = 0
    /**
     * A single callback object is kept so that unregistering passes the same instance that was
     * registered.
     */
    private val networkCallback = object :
        ConnectivityManager.NetworkCallback() {
        override fun onLinkPropertiesChanged(
            network: Network,
            linkProperties: LinkProperties
        ) {
            super.onLinkPropertiesChanged(network, linkProperties)
            LogUtils.d(TAG, "NetworkCallback onLinkPropertiesChanged: $network")
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(
                network,
                networkCapabilities
            )
            LogUtils.d(TAG, "NetworkCallback onCapabilitiesChanged: $networkCapabilities")
            LogUtils.d(TAG, "NetworkCallback onCapabilitiesChanged network: $network")
            // Integer division of Kbps by 1024 gives a rough Mbps figure: 1500 Kbps becomes 1, and
            // anything below 1024 Kbps becomes 0.
            downBandWith =
                networkCapabilities.linkDownstreamBandwidthKbps / 1024
            upBandWith = networkCapabilities.linkUpstreamBandwidthKbps / 1024
            LogUtils.d(
                TAG,
                "NetworkCallback onCapabilitiesChanged Down : ${networkCapabilities.linkDownstreamBandwidthKbps}Kbps"
            )
            LogUtils.d(
                TAG,
                "NetworkCallback onCapabilitiesChanged Up : ${networkCapabilities.linkUpstreamBandwidthKbps}Kbps"
            )
            // Signal strength is read only on API 29 and later, and only for a validated network.
            // Otherwise the previous value is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    signalStrength = networkCapabilities.signalStrength
                    LogUtils.d(TAG, "onCapabilitiesChanged signalStrength: $signalStrength")
                    LogUtils.d(TAG, "onCapabilitiesChanged dbm: $signalStrength")
                }
            }

            // The transport checks run in order and each match overwrites `networkType`, so later
            // checks win. A VPN running over Wi-Fi ends as "VPN". A transport matching none of the
            // checks leaves the previous value.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                LogUtils.d(TAG, "TRANSPORT TYPE:WIFI")
                networkType = "WIFI"
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                // If the active network info is null or not connected, `networkType` keeps
                // whatever it held before.
                val info = connMgr?.activeNetworkInfo
                info?.let {
                    if (it.isConnected) {
                        val subtypeName = it.subtypeName
                        val subType = it.subtype
                        networkType = mobileNetworkType(subType, subtypeName)
                    }
                }
                LogUtils.d(TAG, "TRANSPORT TYPE:蜂窝网络 $networkType")
            }

            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                networkType = "WIFI-AWARE"
                LogUtils.d(TAG, "TRANSPORT TYPE:WIFI-AWARE")
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                networkType = "VPN"
                LogUtils.d(TAG, "TRANSPORT TYPE:VPN")
            }
        }

        override fun onLosing(network: Network, maxMsToLive: Int) {
            super.onLosing(network, maxMsToLive)
            LogUtils.d(TAG, "NetworkCallback onLosing: $network")
        }

        // Loss and unavailability are only logged. The fields are not reset, so `getSignal` keeps
        // reporting the last network's values.
        override fun onLost(network: Network) {
            super.onLost(network)
            LogUtils.d(TAG, "NetworkCallback onLost: $network")
        }

        override fun onUnavailable() {
            super.onUnavailable()
            LogUtils.d(TAG, "NetworkCallback onUnavailable")
        }
    }

    /**
     * Builds a fresh JSON string on each call. Before any callback it returns
     * `{"signalStrength":0,"downBandWith":0,"upBandWith":0,"networkType":""}`.
     */
    fun getSignal():String{
       val json = JSONObject()
        json.put("signalStrength",signalStrength)
        json.put("downBandWith",downBandWith)
        json.put("upBandWith",upBandWith)
        json.put("networkType",networkType)
        return json.toString()
    }

    internal object Holder {
        val holder = NetStatus()
    }

    // Maps a mobile network subtype to its generation label
    private fun mobileNetworkType(typeSub: Int, typeName: String): String{
        // Subtype constants are checked first. The name comparison then catches subtypes outside
        // those lists: an unlisted subtype named "wcdma" matches case-insensitively and yields
        // "3G". Anything else becomes "MOBILE".
        return if (typeSub == TelephonyManager.NETWORK_TYPE_GPRS
            || typeSub == TelephonyManager.NETWORK_TYPE_EDGE
            || typeSub == TelephonyManager.NETWORK_TYPE_CDMA
            || typeSub == TelephonyManager.NETWORK_TYPE_1xRTT
            || typeSub == TelephonyManager.NETWORK_TYPE_IDEN
            || typeSub == TelephonyManager.NETWORK_TYPE_GSM
        ) {
            "2G"
        } else if (typeSub == TelephonyManager.NETWORK_TYPE_UMTS
            || typeSub == TelephonyManager.NETWORK_TYPE_EVDO_0
            || typeSub == TelephonyManager.NETWORK_TYPE_EVDO_A
            || typeSub == TelephonyManager.NETWORK_TYPE_HSDPA
            || typeSub == TelephonyManager.NETWORK_TYPE_HSUPA
            || typeSub == TelephonyManager.NETWORK_TYPE_HSPA
            || typeSub == TelephonyManager.NETWORK_TYPE_EVDO_B
            || typeSub == TelephonyManager.NETWORK_TYPE_EHRPD
            || typeSub == TelephonyManager.NETWORK_TYPE_HSPAP
            || typeSub == TelephonyManager.NETWORK_TYPE_IWLAN
        ) {
            "3G"
        } else if (typeSub == TelephonyManager.NETWORK_TYPE_LTE) {
            "4G"
        } else if (typeSub == TelephonyManager.NETWORK_TYPE_NR) {
            "5G"
        } else if (typeName.equals("TD-SCDMA", ignoreCase = true) || typeName.equals(
                "WCDMA",
                ignoreCase = true
            )
            || typeName.equals("CDMA2000", ignoreCase = true)
        ) {
            "3G"
        } else {
            "MOBILE"
        }
    }
}
