package com.dalsatro.freevipvpn.utils.traffic

import android.net.TrafficStats

/**
 * The kernel's traffic counters, which count from the last boot.
 */
object TrafficStatsHelper {

    /**
     * Bytes the app with this uid received plus sent.
     */
    fun getPackageBytes(uid: Int): Long {
        return TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid)
    }

    /**
     * Bytes the device received over Wi-Fi: everything received minus what came in over mobile.
     */
    fun getAllRxBytesWifi(): Long {
        return TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes()
    }

    /**
     * Bytes the device sent over Wi-Fi: everything sent minus what went out over mobile.
     */
    fun getAllTxBytesWifi(): Long {
        return TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes()
    }
}
