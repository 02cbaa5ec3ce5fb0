/*
 * Tests MainActivity: its seven tabs and scroll arrows, the no-ads button, choosing the page from
 * the "type" extra, and when the rate dialog appears. The rate test opens a finish screen in
 * between and keeps the stored scan count in check, since the dialog depends on it.
 */
package com.dalsatro.freevipvpn.main

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.dalsatro.freevipvpn.ApplicationObserver
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.repository.DefaultKeyStorage
import com.dalsatro.freevipvpn.screen.MainActivity
import com.dalsatro.freevipvpn.screen.finish.FinishActivity
import com.dalsatro.freevipvpn.screen.rate.RateDialog
import com.dalsatro.freevipvpn.screen.subscribe.SubscribeActivity
import com.dalsatro.freevipvpn.start.Host
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A fresh storage on every use, reading whatever the app stored last.
     */
    private val keys get() = DefaultKeyStorage(Host.app)

    @Before
    fun setUp() {
        Host.prepare()
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
    }

    /**
     * Every screen built here is settled once after setup.
     */
    private fun main(intent: Intent = Intent(Host.app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { Host.settle() }

    @Test
    fun tabsArrowsAndNoAds() {
        val c = main()
        val a = c.get()
        val tabs = a.findViewById<TabLayout>(R.id.tabs)
        val t = (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }
        assertEquals(listOf("Speed test", "Boost", "Wi-Fi scan", "Signal", "Hotspot", "Wi-Fi networks", "Settings"), t.map { it.text.toString() })
        assertEquals(listOf(R.drawable.speedtest, R.drawable.boost, R.drawable.wifi_scan, R.drawable.signal, R.drawable.hotspot,
            R.drawable.ic_wifi_4, R.drawable.settings), t.map { shadowOf(it.icon).createdFromResId })
        // With no "type" extra the first page opens.
        assertEquals(0, a.findViewById<ViewPager>(R.id.viewPager).currentItem)

        // Scrolling the strip; the window, which draws nothing here, is told of it as on a draw.
        fun arrowsAt(x: Int): List<Int> {
            tabs.scrollTo(x, 0)
            // Called by reflection because nothing is drawn under Robolectric, so the listener
            // that updates the arrows would never fire.
            ReflectionHelpers.callInstanceMethod<Unit>(tabs.viewTreeObserver, "dispatchOnScrollChanged")
            return listOf(R.id.ivLeft, R.id.ivRight).map { a.findViewById<View>(it).visibility }
        }
        // Scrolled fully right, only the left arrow shows; at the start only the right one.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), arrowsAt(10_000))
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), arrowsAt(0))

        a.findViewById<View>(R.id.ivNoAd).performClick()
        // The no-ads button opens the subscription screen.
        assertEquals(SubscribeActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)
        c.pause().stop().destroy()
    }

    @Test
    fun pageFromTypeAndNoButtonForSubscribers() {
        keys.isSubscribe = true
        val c = main(Intent(Host.app, MainActivity::class.java).putExtra("type", 3))
        // The "type" extra picks the page directly: 3 is the Signal tab.
        assertEquals(3, c.get().findViewById<ViewPager>(R.id.viewPager).currentItem)
        // Subscribers don't get the no-ads button.
        assertEquals(View.GONE, c.get().findViewById<View>(R.id.ivNoAd).visibility)
        c.pause().stop().destroy()
    }

    @Test
    fun rateDialogOnceAfterFirstResult() {
        val pkg = Host.app.packageName
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
        fun handles(i: Intent) = shadowOf(Host.app.packageManager).addResolveInfoForIntent(i,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" } })
        // Starting an intent that nothing resolves now throws, so a missing store app is a real
        // failure the dialog must handle.
        shadowOf(Host.app).checkActivities(true)
        handles(web)
        val c = main()
        val fm = c.get().supportFragmentManager
        // A pause and resume gives the screen its chance to show the dialog; answers the dialog if
        // one is there.
        fun rate(): RateDialog? { c.pause().resume(); Host.settle(); return fm.findFragmentByTag(RateDialog.TAG) as RateDialog? }
        assertNull(fm.findFragmentByTag(RateDialog.TAG))

        // The first result screen; back on the main screen the dialog shows once.
        c.pause()
        Robolectric.buildActivity(FinishActivity::class.java, Intent(Host.app, FinishActivity::class.java)
            .putExtra("type", FinishActivity.WIFI)).setup().pause().stop().destroy()
        c.resume()
        Host.settle()
        val dialog = fm.findFragmentByTag(RateDialog.TAG) as RateDialog
        // The finish screen raised the count to 2.
        assertEquals(2, keys.countScan)
        // Only the web intent resolves here, so the store-app intent is expected to fail and the
        // web page to open.
        dialog.requireView().findViewById<View>(R.id.btnRate).performClick() // no store app: the web page
        assertEquals(web.data, shadowOf(Host.app).nextStartedActivity.data)
        Host.settle()
        // Once rated, the dialog doesn't come back on later resumes, and the count stays at 2.
        assertNull(rate())
        assertEquals(2, keys.countScan)

        handles(market)
        // With a store app now handling the market link and the count set back to 1, the dialog
        // shows again and opens the market page.
        keys.countScan = 1
        rate()!!.requireView().findViewById<View>(R.id.btnRate).performClick()
        assertEquals(market.data, shadowOf(Host.app).nextStartedActivity.data)
        c.pause().stop().destroy()
    }
}
