package com.dalsatro.freevipvpn.utils

import android.content.Context

import com.dalsatro.freevipvpn.R

object Utils {
    /**
     * Int is enough here, since DAY_MILLIS is 86,400,000.
     */
    private val SECOND_MILLIS = 1000
    private val MINUTE_MILLIS = 60 * SECOND_MILLIS
    private val HOUR_MILLIS = 60 * MINUTE_MILLIS
    private val DAY_MILLIS = 24 * HOUR_MILLIS


    /**
     * Get a relative "time ago" string for a timestamp.
     *
     * @param t timestamp in seconds or milliseconds
     * @param ctx context for string resources
     * @return the text, or null if the timestamp is in the future or not positive
     */
    fun getTimeAgo(t: Long, ctx: Context): String? {
        var t = t
        // Values below 10^12 are taken as seconds, e.g. 1,600,000,000 becomes 1,600,000,000,000
        // ms.
        if (t < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            t *= 1000
        }

        val now: Long = System.currentTimeMillis()
        if (t > now || t <= 0) {
            return null
        }

        val diff = now - t
        // Counts use integer division and truncate. For example, 90 minutes gives the single-hour
        // string, 5.9 hours gives "5", and 50 hours gives "2" days.
        return when {
            diff < MINUTE_MILLIS -> {
                ctx.getString(R.string.time_just)
            }
            diff < 2 * MINUTE_MILLIS -> {
                ctx.getString(R.string.time_minute)
            }
            diff < HOUR_MILLIS -> {
                "${(diff / MINUTE_MILLIS)}  ${ctx.getString(R.string.time_minutes)}"
            }
            diff < 2 * HOUR_MILLIS -> {
                ctx.getString(R.string.time_hour)
            }
            diff < 24 * HOUR_MILLIS -> {
                "${diff / HOUR_MILLIS} ${ctx.getString(R.string.time_hours)}"
            } else -> {
            "${diff / DAY_MILLIS}  ${ctx.getString(R.string.time_days)}"
        }
        }
    }
}
