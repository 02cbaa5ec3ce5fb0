package com.dalsatro.freevipvpn.start

import android.app.Activity
import android.content.Intent
import android.net.NetworkCapabilities
import com.dalsatro.freevipvpn.host.SpeedTestServerStandIn
import com.dalsatro.freevipvpn.screen.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * The start: plays the Android launcher under Robolectric, the app's host here. The app is created
 * from the manifest, the speed test server stand-in started, the launcher activity started on a
 * Wi-Fi network, the splash's time passed, and each screen reached is printed. Run it with the
 * README's start command; the test command skips it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Host.prepare()
        SpeedTestServerStandIn.start()
        Host.setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var screen: ActivityController<out Activity>? = Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        while (screen != null) {
            Host.show(screen.get())
            Host.settle(2500)
            screen = Host.startNext(screen)
        }
    }
}
