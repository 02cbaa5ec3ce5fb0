/*
 * Reads connectivity and radio state from Android system services: whether the active network uses
 * Wi-Fi or cellular transport, the connected Wi-Fi name, a TCP connect time to a URL's host, the
 * registered cell's signal in dBm, and a 2G to 5G label from the telephony network type. Each
 * function is stateless and fetches its own service from the context passed in. WIFI and MOBILE
 * are the type codes isConnectedToNetwork tests for, and any value other than WIFI is treated as
 * mobile.
 */
package com.dalsatro.freevipvpn.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager

import java.net.InetAddress
import java.net.Socket
import java.net.URL

object NetworkUtils {
    val WIFI = 1
    val MOBILE = 2

    fun isConnectedToNetwork(context: Context, type: Int): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 only the active default network is inspected, so when both Wi-Fi and mobile
        // are up, only the transport in use reports true. Older releases ask for the per-type
        // NetworkInfo and use its connected flag.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val n = connectivityManager.activeNetwork
            val nc = connectivityManager.getNetworkCapabilities(n)
            // With no active network the capabilities are null, and the result is false.
            nc?.run {
                if(type == WIFI) {
                    this.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                }
                else {
                    this.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                }
            } ?: false
        } else {
            val ni = when (type) {
                WIFI -> {
                    connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                }
                else -> {
                    connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                }
            }

            ni?.run {
                this.isConnected
            } ?: false
        }
    }

    /**
     * True when either transport reports connected, by the rules of isConnectedToNetwork.
     */
    fun isConnect(context: Context): Boolean {
        return isConnectedToNetwork(context, WIFI) || isConnectedToNetwork(context, MOBILE)
    }

    fun getWifiName(context: Context): String? {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Null when Wi-Fi is off, when there is no connection info, or when the supplicant state
        // is neither connected nor obtaining an IP address.
        return if (wifiManager.isWifiEnabled) {
            val connectionInfo = wifiManager.connectionInfo
            if (connectionInfo != null) {
                val state = WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState())
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    // Every double-quote character is removed, so a quoted SSID such as "Home"
                    // becomes Home.
                    connectionInfo.ssid.replace("\"", "")
                } else null
            } else null
        } else null
    }

    fun ping(url:URL): Long {
        // Any exception from the lookup or the connect leaves the result at 10.
        var result = 10L
        try {
            val address: InetAddress = InetAddress.getByName(url.host)
            val ipAddr = address.hostAddress

            // Timing starts after DNS resolution, so the value covers only opening and closing a
            // TCP connection to the resolved address on the URL's port.
            val timeBefore = System.currentTimeMillis()
            val socket: Socket = Socket(ipAddr, url.port)
            socket.close()
            result = System.currentTimeMillis() - timeBefore

        }catch(e: Exception) {
        }

        return result
    }

    /**
     * Reading allCellInfo can throw SecurityException when the needed location permission is
     * missing, and the exception is passed on to the caller.
     */
    @Throws(SecurityException::class)
    fun getSignalStrength(context: Context): Int {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // -1000 is returned when the list is null or holds no registered cell of the four handled
        // kinds.
        var dbm = -1000
        val cellInfoList: List<CellInfo>? = telephonyManager.allCellInfo
        if (cellInfoList != null) {
            // Each registered cell overwrites dbm, so with several registered cells the last one
            // in the list decides the result.
            for (i in cellInfoList.indices) {
                if (cellInfoList[i].isRegistered) {
                    if (cellInfoList[i] is CellInfoWcdma) {
                        val cellInfoWcdma =
                            cellInfoList[i] as CellInfoWcdma
                        val cellSignalStrengthWcdma = cellInfoWcdma.cellSignalStrength
                        dbm = cellSignalStrengthWcdma.dbm
                    } else if (cellInfoList[i] is CellInfoGsm) {
                        val cellInfoGsm = cellInfoList[i] as CellInfoGsm
                        val cellSignalStrengthGsm = cellInfoGsm.cellSignalStrength
                        dbm = cellSignalStrengthGsm.dbm
                    } else if (cellInfoList[i] is CellInfoLte) {
                        val cellInfoLte = cellInfoList[i] as CellInfoLte
                        val cellSignalStrengthLte = cellInfoLte.cellSignalStrength
                        dbm = cellSignalStrengthLte.dbm
                    } else if (cellInfoList[i] is CellInfoCdma) {
                        val cellInfoCdma =
                            cellInfoList[i] as CellInfoCdma
                        val cellSignalStrengthCdma = cellInfoCdma.cellSignalStrength
                        dbm = cellSignalStrengthCdma.dbm
                    }
                }
            }
        }
        return dbm
    }

    fun getNetworkName(context: Context): String {
        // Network types outside the listed groups, including unknown, keep "Unknown".
        var result = "Unknown"
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val networkType = telephonyManager.getNetworkType();
        when (networkType) {
            TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_GSM, TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_IDEN -> {
                result = "2G"
            }
            TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_TD_SCDMA ->{ // 3G
                result = "3G"
            }
            // IWLAN is counted together with LTE as 4G.
            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN ->{  // 4G
                result = "4G"
            }
            TelephonyManager.NETWORK_TYPE_NR -> {
                result = "5G"
            }
        }

        return result
    }
}
