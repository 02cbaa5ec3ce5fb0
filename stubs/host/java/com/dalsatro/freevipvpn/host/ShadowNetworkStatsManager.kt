// A plain stand-in for the device's per-app network usage, which Robolectric does not play:
// NetworkStatsManager.queryDetailsForUid answers with the bytes a run or a test set per uid and network
// type. Every other NetworkStatsManager call stays the platform's. Robolectric also publishes no
// "netstats" service, so getSystemService(NETWORK_STATS_SERVICE) gives null: the stand-in publishes an
// empty one, which makes the platform's NetworkStatsManager, the first time a run or a test touches it.
package com.dalsatro.freevipvpn.host

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.INetworkStatsService
import android.net.NetworkTemplate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.ConcurrentHashMap

/**
 * Registered for all runs in robolectric.properties, with [ShadowNetworkStats]. A run or a test sets
 * usage with `ShadowNetworkStatsManager.setUsage(uid, ConnectivityManager.TYPE_WIFI, rx, tx)`, before
 * the app asks for the service. The usage stays across tests until [reset], which a test calls first
 * (Robolectric runs no resetter of a shadow outside its own). A uid with nothing set on a network has
 * no bucket there, so it counts 0.
 */
@Implements(NetworkStatsManager::class)
class ShadowNetworkStatsManager {

    /** One bucket holding the uid's bytes on that network, whatever the subscriber and time span. */
    @Implementation
    protected fun queryDetailsForUid(networkType: Int, subscriberId: String?, startTime: Long, endTime: Long, uid: Int): NetworkStats {
        val stats = Shadow.newInstance(
            NetworkStats::class.java,
            arrayOf(Context::class.java, NetworkTemplate::class.java, Int::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                Long::class.javaPrimitiveType, INetworkStatsService::class.java),
            arrayOf<Any?>(null, null, 0, startTime, endTime, null)
        )
        usage[Pair(uid, networkType)]?.let { Shadow.extract<ShadowNetworkStats>(stats).addBucket(it[0], it[1]) }
        return stats
    }

    companion object {
        /** [rxBytes, txBytes] by uid and network type; the app reads it from a background thread. */
        private val usage = ConcurrentHashMap<Pair<Int, Int>, LongArray>()

        init {
            // Stays published for every later test of this sandbox.
            ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService::class.java,
                ReflectionHelpers.createNullProxy(INetworkStatsService::class.java))
        }

        /** Sets the bytes [uid] received and sent on [networkType] (ConnectivityManager.TYPE_*). */
        @JvmStatic
        fun setUsage(uid: Int, networkType: Int, rxBytes: Long, txBytes: Long) {
            usage[Pair(uid, networkType)] = longArrayOf(rxBytes, txBytes)
        }

        /** Forgets all usage set. */
        @JvmStatic
        fun reset() {
            usage.clear()
        }
    }
}
