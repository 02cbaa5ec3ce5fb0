/*
 * Drives the settings content of MainActivity under Robolectric: each test clicks a row, then
 * checks the intent the app queued or the activity that intent builds. Clicks are read with
 * peekNextStartedActivity, which leaves the intent queued, so the queue is cleared before
 * Host.startNext has to take a later intent. The billing store returned by Host.prepare is filled
 * before the subscribe screen opens, and the premium row is checked again after each return to
 * MainActivity.
 */
package com.dalsatro.freevipvpn.settings

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.dalsatro.freevipvpn.ApplicationObserver
import com.dalsatro.freevipvpn.Delegate
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.screen.MainActivity
import com.dalsatro.freevipvpn.screen.privacy.PrivacyActivity
import com.dalsatro.freevipvpn.screen.subscribe.SubscribeActivity
import com.dalsatro.freevipvpn.start.Host
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Built for each test instance with the extra type 6, which opens MainActivity on its settings
     * content; setUp then runs its lifecycle.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Host.app, MainActivity::class.java).putExtra("type", 6))
    private val store = Host.prepare()
    private val pkg = Host.app.packageName

    @Before
    fun setUp() {
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        main.setup()
    }

    @After
    fun tearDown() { main.pause().stop().destroy() }

    private fun click(id: Int): Intent? {
        main.get().findViewById<View>(id).performClick()
        // Peeks rather than takes, so the intent stays queued for a later peek or for
        // Host.startNext.
        return shadowOf(Host.app).peekNextStartedActivity()
    }

    private fun shown(id: Int) = main.get().findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun rowsOpenTheirScreensAndPremiumHidesOnceSubscribed() {
        assertEquals("market://details?id=$pkg", click(R.id.llRate)!!.dataString)
        assertEquals(PrivacyActivity::class.java.name, click(R.id.llPrivacy)!!.component!!.className)
        // Drops the Rate and Privacy intents, so the intent Host.startNext takes below is the one
        // from the Premium row.
        shadowOf(Host.app).clearNextStartedActivities()
        assertTrue(shown(R.id.llPremium))
        store.addOwnedSubscription("sub_week", """{"productId":"sub_week"}""", "sig")
        click(R.id.llPremium)
        val subscribe = Host.startNext(main)!!
        assertTrue(subscribe.get() is SubscribeActivity)
        Host.settleUntil { subscribe.get().findViewById<View>(R.id.llMain).visibility == View.VISIBLE }
        assertFalse(subscribe.get().isFinishing) // the owned subscription's signature is not the store's
        subscribe.pause().stop().destroy()
        // Back on MainActivity the premium row is still shown, because the purchase with the wrong
        // signature did not count.
        main.restart().resume()
        assertTrue(shown(R.id.llPremium))
        (Host.app as Delegate).keyStorage.isSubscribe = true
        // Setting the stored flag changes nothing on screen until a pause and resume; after that
        // llPremium, viewPremium and rlAd are all hidden.
        main.pause().resume()
        assertFalse(shown(R.id.llPremium) || shown(R.id.viewPremium) || shown(R.id.rlAd))
    }

    @Test
    fun rateFallsBackToWebPageWithoutStore() {
        val web = "https://play.google.com/store/apps/details?id=$pkg"
        // With activity checks on, an intent that no activity resolves cannot be started. Only the
        // web address is given a resolver, so the market link fails and the click falls back to
        // the web page.
        shadowOf(Host.app).checkActivities(true)
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Web" } })
        assertEquals(web, click(R.id.llRate)!!.dataString)
    }

    @Test
    fun privacyPageShowsPolicyAndBackLeaves() {
        click(R.id.llPrivacy)
        val privacy = Host.startNext(main)!!
        // The policy is loaded from the app's assets, not from the network.
        assertEquals("file:///android_asset/privacy.htm", shadowOf(privacy.get().findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        privacy.get().findViewById<View>(R.id.ivBack).performClick()
        assertTrue(privacy.get().isFinishing)
        privacy.pause().stop().destroy()
    }
}
