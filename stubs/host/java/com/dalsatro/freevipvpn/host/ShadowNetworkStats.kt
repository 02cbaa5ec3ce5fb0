// A plain stand-in for the device's per-app network usage, which Robolectric does not play (with
// ShadowNetworkStatsManager): the result of a usage query hands back the buckets that
// ShadowNetworkStatsManager put in, instead of reading the system's statistics service.
package com.dalsatro.freevipvpn.host

import android.app.usage.NetworkStats
import android.content.Context
import android.net.INetworkStatsService
import android.net.NetworkTemplate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/** Registered for all runs in robolectric.properties; made only by ShadowNetworkStatsManager. */
@Implements(NetworkStats::class)
class ShadowNetworkStats {

    /** [rxBytes, txBytes] of each bucket not handed out yet. */
    private val buckets = ArrayDeque<LongArray>()

    fun addBucket(rxBytes: Long, txBytes: Long) {
        buckets.addLast(longArrayOf(rxBytes, txBytes))
    }

    /** Opens no session with the statistics service, which is not there. */
    @Implementation
    protected fun __constructor__(context: Context?, template: NetworkTemplate?, flags: Int, startTimestamp: Long,
                                  endTimestamp: Long, statsService: INetworkStatsService?) {
    }

    @Implementation
    protected fun hasNextBucket(): Boolean = buckets.isNotEmpty()

    /** Fills [bucketOut] with the next bucket's bytes; false when there is none. */
    @Implementation
    protected fun getNextBucket(bucketOut: NetworkStats.Bucket?): Boolean {
        val next = buckets.removeFirstOrNull() ?: return false
        ReflectionHelpers.setField(bucketOut, "mRxBytes", next[0])
        ReflectionHelpers.setField(bucketOut, "mTxBytes", next[1])
        return true
    }
}
