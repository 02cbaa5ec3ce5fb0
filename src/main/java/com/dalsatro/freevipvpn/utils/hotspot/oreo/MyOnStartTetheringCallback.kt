package com.dalsatro.freevipvpn.utils.hotspot.oreo

/**
 * The app's side of the platform's tethering callback: MyOreoWifiManager hands the platform's
 * started and failed answers on to it.
 */
abstract class MyOnStartTetheringCallback {

    /** The Wi-Fi hotspot is up. */
    abstract fun onTetheringStarted()

    /** The Wi-Fi hotspot could not be started. */
    abstract fun onTetheringFailed()
}
