// Stand-in for the device's tethering: a plain stand-in for the device's tethering, which Robolectric
// does not play. It answers ConnectivityManager's tethering calls so the app's own code runs through
// to its callbacks; every other ConnectivityManager feature stays Robolectric's own.
package com.dalsatro.freevipvpn.host

import android.net.ConnectivityManager
import android.os.Handler

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager

/**
 * Registered for all runs in robolectric.properties. Its state lives on the ConnectivityManager
 * instance of one application, so each test starts with tethering off and starts succeeding. A test
 * reaches it with
 * `Shadow.extract<ShadowTetheringConnectivityManager>(app.getSystemService(ConnectivityManager::class.java))`.
 */
@Implements(ConnectivityManager::class)
class ShadowTetheringConnectivityManager : ShadowConnectivityManager() {

    /** Set by a test to make tethering starts fail. */
    var startFails = false

    /** Whether tethering is on. */
    var isTethering = false
        private set

    @Implementation
    protected fun startTethering(
        type: Int,
        showProvisioningUi: Boolean,
        callback: ConnectivityManager.OnStartTetheringCallback,
        handler: Handler?
    ) {
        val fails = startFails
        if (!fails) {
            isTethering = true
        }
        val answer = Runnable {
            if (fails) {
                callback.onTetheringFailed()
            } else {
                callback.onTetheringStarted()
            }
        }
        // Like the platform: through the given handler, or at once without one.
        if (handler == null) {
            answer.run()
        } else {
            handler.post(answer)
        }
    }

    @Implementation
    protected fun stopTethering(type: Int) {
        isTethering = false
    }
}
