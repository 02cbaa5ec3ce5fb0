/*
 * Checks the launch path. SplashActivity waits about two seconds, then opens SubscribeActivity
 * while the stored subscription state needs a refresh, and MainActivity once it does not. The
 * tests also cover the privacy link, which holds that launch until the splash resumes, and the
 * ReopenActivity shown on a return from background. That screen is limited by the static
 * BaseActivity.lastReopenLaunchTime, which setUp zeroes together with the interstitial flag.
 */
package com.dalsatro.freevipvpn.splash

import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.view.View
import com.dalsatro.freevipvpn.ApplicationObserver
import com.dalsatro.freevipvpn.Delegate
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.screen.MainActivity
import com.dalsatro.freevipvpn.screen.base.BaseActivity
import com.dalsatro.freevipvpn.screen.privacy.PrivacyActivity
import com.dalsatro.freevipvpn.screen.reopen.ReopenActivity
import com.dalsatro.freevipvpn.screen.splash.SplashActivity
import com.dalsatro.freevipvpn.screen.subscribe.SubscribeActivity
import com.dalsatro.freevipvpn.start.Host
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val keys get() = (Host.app as Delegate).keyStorage
    private fun next() = shadowOf(Host.app).nextStartedActivity?.component?.className
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup()

    @Before
    fun setUp() {
        Host.prepare()
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        // Zero puts the last reopen far in the past, so the first return from background is
        // allowed one.
        BaseActivity.lastReopenLaunchTime = 0
    }

    @Test
    fun startChecksSubscriptionOnceADayThenOpensMain() {
        Host.setNetwork(TRANSPORT_CELLULAR)
        val first = splash()
        // At 1900 ms nothing has started; by 2100 ms the splash has moved on.
        Host.settle(1900)
        assertNull(next())
        Host.settle(200)
        val sub = Host.startNext(first)!!
        assertTrue(sub.get() is SubscribeActivity && first.get().isFinishing)
        // Waits for the subscribe screen to finish its store query and move on to MainActivity.
        Host.settleUntil { shadowOf(Host.app).peekNextStartedActivity() != null }
        val main = Host.startNext(sub)!!
        assertTrue(main.get() is MainActivity && sub.get().isFinishing)
        // The subscribe screen has refreshed the state to not subscribed with no refresh pending,
        // so the next splash skips SubscribeActivity.
        assertFalse(keys.isSubscribe)
        assertFalse(keys.isNeedUpdateSubscribe)
        main.pause().stop().destroy()
        val second = splash()
        Host.settle(2100)
        assertEquals(MainActivity::class.java.name, next())
        second.pause().stop().destroy()
    }

    @Test
    fun privacyLinkDefersTheLaunchToTheNextResumeOnceAndOfflineGoesToMain() {
        // Offline, the splash goes straight to MainActivity rather than to the subscribe screen.
        Host.setNetwork(null)
        val s = splash()
        s.get().findViewById<View>(R.id.tvPrivacy).performClick()
        val privacy = Host.startNext(s)!!
        assertTrue(privacy.get() is PrivacyActivity)
        // While PrivacyActivity is in front, the timer starts nothing, even well past two seconds.
        Host.settle(2500)
        assertNull(next())
        privacy.pause().stop().destroy()
        s.restart().resume()
        assertEquals(MainActivity::class.java.name, next())
        // The held launch happens only once; a later resume starts nothing.
        s.pause().resume()
        assertNull(next())
        s.pause().stop().destroy()
    }

    @Test
    fun returnFromBackgroundOpensReopenAtMostOncePer10s() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // One second in the stopped state counts as a stay in background, and the resume after it
        // is the return.
        fun away() = main.pause().stop().also { Host.settle(1000) }.restart().resume()
        val reopen = ReopenActivity::class.java.name
        assertNull(next())
        away()
        val r = Host.startNext(main)!!
        // ReopenActivity finishes itself at once.
        assertTrue(r.get() is ReopenActivity && r.get().isFinishing)
        r.pause().stop().destroy()
        main.restart().resume()
        away()
        // Within 10 s of the last reopen, another return opens nothing.
        assertNull(next())
        // Moving the stored time back by just over 10 s reopens on the next resume, even one
        // without a stop.
        BaseActivity.lastReopenLaunchTime -= 10_001
        main.pause().resume()
        assertEquals(reopen, next())
        BaseActivity.lastReopenLaunchTime -= 10_001
        main.pause().resume()
        // Although the window has passed again, a plain pause and resume now opens nothing.
        assertNull(next())
        main.pause().stop().destroy()
    }

    @Test
    fun reopenFinishesAtOnceAndClearsTheFlagForSubscribersOnly() {
        // ReopenActivity always finishes in onCreate. It leaves the interstitial flag set for
        // non-subscribers and clears it for subscribers.
        for (subscribed in listOf(false, true)) {
            keys.isSubscribe = subscribed
            ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = true
            val r = Robolectric.buildActivity(ReopenActivity::class.java).create()
            assertTrue(r.get().isFinishing)
            assertEquals(!subscribed, ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL)
            r.destroy()
        }
    }
}
