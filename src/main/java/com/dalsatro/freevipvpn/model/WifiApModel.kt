/*
 * Describes a Wi-Fi access point, and status holds one of the companion codes below, defaulting to
 * EMPTY.
 */
package com.dalsatro.freevipvpn.model

class WifiApModel(var ssid: String = "", var signal: Int = 0, var pass: String = "", var isProtect: Boolean = true, var status: Int = EMPTY) {
    companion object{
        const val EMPTY = -1
        const val CURRENT = 0
        const val CONNECT = 1
        const val ERROR = 2
    }
}
