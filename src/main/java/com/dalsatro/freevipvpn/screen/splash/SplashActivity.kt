/*
 * Shows the splash layout, then after a two-second delay opens either the subscription screen or
 * the main screen and finishes itself. Navigation only runs while the activity is resumed and the
 * app is in the foreground. Otherwise `isNeedLaunchNext` records the pending launch and `onResume`
 * retries it. `canLaunchNext` makes sure the next screen is started at most once.
 */
package com.dalsatro.freevipvpn.screen.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalsatro.freevipvpn.ApplicationObserver
import com.dalsatro.freevipvpn.Delegate
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.repository.KeyStorage
import com.dalsatro.freevipvpn.screen.MainActivity
import com.dalsatro.freevipvpn.screen.privacy.PrivacyActivity
import com.dalsatro.freevipvpn.screen.subscribe.SubscribeActivity
import com.dalsatro.freevipvpn.utils.NetworkUtils
import com.dalsatro.freevipvpn.utils.YandexHelper
import javax.inject.Inject

class SplashActivity : AppCompatActivity() {
    private val mHandler = Handler()
    /**
     * Cleared on the first successful launch so later calls from the delayed post or `onResume` do
     * nothing.
     */
    private var canLaunchNext = true
    private var isResume = false
    /**
     * Set when a launch attempt was refused, so the next `onResume` can repeat it.
     */
    private var isNeedLaunchNext = false
    private var isNeedShowAd = false

    @Inject
    lateinit var keyStorage: KeyStorage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (applicationContext as Delegate).component.inject(this)
        setContentView(R.layout.activity_splash)
        findViewById<TextView>(R.id.tvPrivacy).setOnClickListener { startActivity(Intent(this@SplashActivity, PrivacyActivity::class.java)) }
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        initAds()
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("Splash Screen")
        isResume = true
        // Cleared before retrying; if the retry is refused again, `launchActivity` sets it back to
        // true.
        if (isNeedLaunchNext) {
            isNeedLaunchNext = false
            launchActivity()
        }
    }

    override fun onPause() {
        super.onPause()
        isResume = false
    }

    fun initAds() {
        // Runs `launchActivity` 2000 ms after `onCreate`, on the thread the Handler was created
        // on.
        mHandler.postDelayed({ launchActivity() }, 2000)
    }

    private fun launchActivity() {
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        // All three conditions must hold; for example, if the user left during the delay,
        // `isResume` is false and the launch is deferred.
        if (canLaunchNext && ApplicationObserver.APP_IS_IN_FOREGROUND && isResume) {
            canLaunchNext = false
            // The subscription screen is chosen only when an update is flagged and either a Wi-Fi
            // or a mobile connection is reported; otherwise the main screen opens.
            if (keyStorage.isNeedUpdateSubscribe && (NetworkUtils.isConnectedToNetwork(this, NetworkUtils.WIFI) || NetworkUtils.isConnectedToNetwork(this, NetworkUtils.MOBILE))) {
                startActivity(SubscribeActivity.makeIntent(this, true))
            } else {
                startActivity(Intent(this, MainActivity::class.java))
            }
            // Removes the splash from the back stack so Back does not return to it.
            finish()
        } else isNeedLaunchNext = true
    }
}
