/*
 * Persists subscription state, premium timing, the last Wi-Fi scan and boost times, and a scan
 * count behind KeyStorage. Subscription values go to a SecureSharedPreferences store and the rest
 * go to the default SharedPreferences. Writing isSubscribe also stamps the premium update time,
 * which isNeedUpdateSubscribe then checks.
 */
package com.dalsatro.freevipvpn.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.github.rtoshiro.secure.SecureSharedPreferences

class DefaultKeyStorage(val context: Context) : KeyStorage {

    val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Holds the subscription flag and both premium timestamps; the other values live in sp.
     */
    var secureSp = SecureSharedPreferences(context)

    // Premium earned per video lasts one day
    override var isSubscribe: Boolean
        get() = secureSp.getBoolean(KeyStorage.KEY_IS_SUBSCRIBE, false) || System.currentTimeMillis() - timeGetPremiumPerVideo < 86400000L
        set(value) = secureSp.edit()
                .putBoolean(KeyStorage.KEY_IS_SUBSCRIBE, value)
                .putLong(KeyStorage.KEY_PREMIUM_UPDATE, System.currentTimeMillis())
                .apply()

    // Update needed once a day, or when the stored time lies in the future
    override val isNeedUpdateSubscribe: Boolean
        get() = System.currentTimeMillis() - secureSp.getLong(KeyStorage.KEY_PREMIUM_UPDATE, 1) > 86400000L || System.currentTimeMillis() < secureSp.getLong(KeyStorage.KEY_PREMIUM_UPDATE, 1)

    /**
     * With the default of 0, the time elapsed is far more than a day, so isSubscribe depends on
     * the stored flag alone.
     */
    override var timeGetPremiumPerVideo: Long
        get() = secureSp.getLong(KeyStorage.KEY_TIME_GET_PREMIUM_PER_VIDEO, 0)
        set(value) = secureSp.edit().putLong(KeyStorage.KEY_TIME_GET_PREMIUM_PER_VIDEO, value).apply()

    override var timeLastWifiScan: Long
        get() = sp.getLong(KeyStorage.KEY_TIME_LAST_WIFI_SCAN, 0)
        set(value) = sp.edit().putLong(KeyStorage.KEY_TIME_LAST_WIFI_SCAN, value).apply()

    override var timeLastBoost: Long
        get() = sp.getLong(KeyStorage.KEY_TIME_LAST_BOOST, 0)
        set(value) = sp.edit().putLong(KeyStorage.KEY_TIME_LAST_BOOST, value).apply()

    /**
     * Writes use apply(), so the new value is saved to disk in the background while later reads
     * already see it.
     */
    override var countScan: Int
        get() = sp.getInt(KeyStorage.KEY_COUNT_SCAN, 0)
        set(value) = sp.edit().putInt(KeyStorage.KEY_COUNT_SCAN, value).apply()
}
