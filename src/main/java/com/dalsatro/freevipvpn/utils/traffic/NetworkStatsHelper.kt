package com.dalsatro.freevipvpn.utils.traffic

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager

/**
 * One app's traffic from NetworkStatsManager (API 23+), which needs usage access to read other
 * apps.
 */
class NetworkStatsHelper(private val networkStatsManager: NetworkStatsManager) {

    private var packageUid: Int = 0

    fun setPackageUid(uid: Int) {
        packageUid = uid
    }

    /**
     * Bytes the uid set by setPackageUid received and sent over mobile and Wi-Fi, from time 0 until
     * now.
     */
    fun getAllPackageBytes(context: Context?): Long {
        return getPackageBytes(ConnectivityManager.TYPE_MOBILE) + getPackageBytes(ConnectivityManager.TYPE_WIFI)
    }

    /**
     * Sums rx and tx of every bucket on one network type. A null subscriber id takes every
     * subscriber. A failed query (no access, a dead service) counts as 0 for that network.
     */
    private fun getPackageBytes(networkType: Int): Long {
        var bytes = 0L
        try {
            val networkStats = networkStatsManager.queryDetailsForUid(networkType, null, 0, System.currentTimeMillis(), packageUid)
            val bucket = NetworkStats.Bucket()
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket)
                bytes += bucket.rxBytes + bucket.txBytes
            }
        } catch (e: Exception) {
            return 0
        }
        return bytes
    }
}
