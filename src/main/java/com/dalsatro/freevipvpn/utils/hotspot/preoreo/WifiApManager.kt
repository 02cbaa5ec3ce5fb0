package com.dalsatro.freevipvpn.utils.hotspot.preoreo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import java.io.BufferedReader
import java.io.FileReader
import java.net.InetAddress

/**
 * Drives the Wi-Fi access point through the old WifiManager calls (isWifiApEnabled,
 * setWifiApEnabled), which are reached by reflection: releases that lack them make these calls
 * answer false instead of failing. Also lists the devices connected to the access point.
 */
class WifiApManager(context: Context?) {

    private val context: Context? = context?.applicationContext
    private val wifiManager: WifiManager? =
        this.context?.getSystemService(Context.WIFI_SERVICE) as WifiManager?

    /**
     * On API 23 and up, opens the system page where the user lets this app change system
     * settings, when the app may not yet do so, or always when force is set.
     */
    fun showWritePermissionSettings(force: Boolean) {
        val context = context ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (force || !Settings.System.canWrite(context)) {
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:" + context.packageName)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }

    /** Whether the access point is on; false where the platform lacks the call. */
    fun isWifiApEnabled(): Boolean {
        return try {
            val method = WifiManager::class.java.getMethod("isWifiApEnabled")
            method.invoke(wifiManager) as Boolean
        } catch (e: Exception) {
            Log.e(TAG, "isWifiApEnabled is not available", e)
            false
        }
    }

    /**
     * Turns the access point named ssid on or off. A non-empty pass makes it WPA2-PSK with that
     * key, an empty one leaves it open. Answers whether the platform accepted the change; false
     * where the platform lacks the call.
     */
    fun setWifiApEnabled(ssid: String, pass: String, enabled: Boolean): Boolean {
        return try {
            val config = WifiConfiguration()
            config.SSID = ssid
            if (pass.isNotEmpty()) {
                config.preSharedKey = pass
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK)
            } else {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
            val method = WifiManager::class.java.getMethod(
                "setWifiApEnabled",
                WifiConfiguration::class.java,
                Boolean::class.javaPrimitiveType
            )
            method.invoke(wifiManager, config, enabled) as Boolean
        } catch (e: Exception) {
            Log.e(TAG, "setWifiApEnabled is not available", e)
            false
        }
    }

    /**
     * Reads the devices in the ARP table (/proc/net/arp) on a background thread and hands them to
     * finishListener on the main thread. When onlyReachables is set, only devices whose address
     * answers within REACHABLE_TIMEOUT ms are kept; otherwise no device is contacted.
     */
    fun getClientList(onlyReachables: Boolean, finishListener: FinishScanListener) {
        Thread {
            val result = ArrayList<ClientScanResult>()
            try {
                BufferedReader(FileReader(ARP_TABLE)).use { reader ->
                    // The first line holds the column names:
                    // IP address, HW type, Flags, HW address, Mask, Device.
                    reader.readLine()
                    var line = reader.readLine()
                    while (line != null) {
                        val columns = line.trim().split(Regex("\\s+"))
                        if (columns.size >= 6 && isValidMac(columns[3])) {
                            val ip = columns[0]
                            val reachable = onlyReachables &&
                                    InetAddress.getByName(ip).isReachable(REACHABLE_TIMEOUT)
                            if (!onlyReachables || reachable) {
                                result.add(ClientScanResult(ip, columns[3], columns[5], reachable))
                            }
                        }
                        line = reader.readLine()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Reading the ARP table failed", e)
            }
            Handler(Looper.getMainLooper()).post { finishListener.onFinishScan(result) }
        }.start()
    }

    // An entry still being resolved shows the all-zero address; it is no connected device.
    private fun isValidMac(mac: String): Boolean {
        return mac.matches(MAC_PATTERN) && mac != "00:00:00:00:00:00"
    }

    companion object {
        private const val TAG = "WifiApManager"
        private const val ARP_TABLE = "/proc/net/arp"
        private const val REACHABLE_TIMEOUT = 300
        private val MAC_PATTERN = Regex("[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}")
    }
}
