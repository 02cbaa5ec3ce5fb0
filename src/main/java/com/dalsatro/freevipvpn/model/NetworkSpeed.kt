/*
 * Mutable speed test result holding download, upload and ping, each starting at zero.
 */
package com.dalsatro.freevipvpn.model

import java.io.Serializable

class NetworkSpeed : Serializable {
    var downloadSpeed: Long = 0
    var uploadSpeed: Long = 0
    var ping: Long = 0
}
