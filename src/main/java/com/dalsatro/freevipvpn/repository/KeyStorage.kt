/*
 * Declares persisted app state as properties, plus the preference key names that implementations
 * use to store each value.
 */
package com.dalsatro.freevipvpn.repository

interface KeyStorage {

    var isSubscribe: Boolean

    val isNeedUpdateSubscribe: Boolean

    var timeGetPremiumPerVideo: Long

    var timeLastWifiScan: Long

    var timeLastBoost: Long

    var countScan: Int

    companion object {
        const val KEY_COUNT_SCAN = "count_scan"

        const val KEY_IS_SUBSCRIBE = "is_subscribe"
        const val KEY_PREMIUM_UPDATE = "premium_update"

        const val KEY_TIME_GET_PREMIUM_PER_VIDEO = "time_get_premium_per_video"

        const val KEY_TIME_LAST_WIFI_SCAN = "time_last_wifi_scan"
        const val KEY_TIME_LAST_BOOST = "time_last_boost"


        /**
         * 1000 * 60 * 60 gives 3,600,000 milliseconds, which is one hour.
         */
        const val DELTA_BOOST = (1000 * 60 * 60).toLong()
    }

}
