package com.dalsatro.freevipvpn.wifiscan

import android.content.Intent
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dalsatro.freevipvpn.ApplicationObserver
import com.dalsatro.freevipvpn.Delegate
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.screen.MainActivity
import com.dalsatro.freevipvpn.screen.finish.FinishActivity
import com.dalsatro.freevipvpn.screen.wifi_scan.WifiScanActivity
import com.dalsatro.freevipvpn.start.Host
import com.dalsatro.freevipvpn.utils.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WifiScanTest {
    private val keys get() = (Host.app as Delegate).keyStorage
    private val started = ArrayList<ActivityController<*>>()
    private val hour = 3_600_000L

    @Before
    fun setUp() {
        Host.prepare()
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        keys.timeLastWifiScan = 0
        Host.setNetwork(TRANSPORT_WIFI)
    }

    @After
    fun tearDown() {
        started.forEach { it.pause().stop().destroy() }
        Host.settle(100)
    }

    private fun open() = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("type", 2)).setup().also { started.add(it); Host.settle(100) }

    /** The tab's status line and its colour resource check. */
    private fun status(main: ActivityController<MainActivity>, color: Int): String {
        val v = main.get().findViewById<TextView>(R.id.tvStatus2)
        assertEquals(ContextCompat.getColor(Host.app, color), v.currentTextColor)
        return v.text.toString()
    }

    private fun scanButton(main: ActivityController<MainActivity>) = main.get().findViewById<View>(R.id.btnScan)

    @Test
    fun scanFromTabWalksStepsStoresTimeAndOpensWifiResult() {
        val main = open()
        assertEquals("Your Wi-Fi has not been checked yet", status(main, R.color.red))
        val before = System.currentTimeMillis()
        scanButton(main).performClick()
        @Suppress("UNCHECKED_CAST")
        val scan = Host.startNext(main) as ActivityController<WifiScanActivity>
        started.add(scan)
        val end = System.currentTimeMillis() + 30_000
        while (!scan.get().isFinishing && System.currentTimeMillis() < end) Host.settle(100)
        val a = scan.get()
        assertEquals("100%", a.findViewById<TextView>(R.id.tvProgress).text)
        val steps = a.findViewById<LinearLayout>(R.id.llStatus)
        assertEquals(a.resources.getStringArray(R.array.wifi_check_array).toList(),
            (0 until steps.childCount).map { steps.getChildAt(it).findViewById<TextView>(R.id.tvStatus).text.toString() })
        assertTrue(keys.timeLastWifiScan in before..System.currentTimeMillis())
        val result = shadowOf(Host.app).nextStartedActivity
        assertEquals(FinishActivity::class.java.name, result.component!!.className)
        assertEquals(FinishActivity.WIFI, result.getIntExtra("type", 0))
        main.restart().resume()
        Host.settle(100)
        assertEquals("just now", status(main, R.color.blue))
    }

    @Test
    fun tabColourByScanAgeAndScanNeedsNetwork() {
        keys.timeLastWifiScan = System.currentTimeMillis() - 23 * hour
        val main = open()
        assertEquals("23 hours ago", status(main, R.color.blue))
        keys.timeLastWifiScan = System.currentTimeMillis() - 25 * hour
        main.pause().resume()
        assertEquals("1  days ago", status(main, R.color.yellow))

        Host.setNetwork(null)
        scanButton(main).performClick()
        assertNull(shadowOf(Host.app).nextStartedActivity)
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        val scan = Robolectric.buildActivity(WifiScanActivity::class.java).setup().also { started.add(it) }
        val end = System.currentTimeMillis() + 5_000
        while (!scan.get().isFinishing && System.currentTimeMillis() < end) Host.settle(100)
        assertTrue(scan.get().isFinishing)
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(Host.app).nextStartedActivity)
    }

    @Test
    fun timeAgoBranches() {
        val now = System.currentTimeMillis()
        val m = 60_000L
        fun ago(ms: Long) = Utils.getTimeAgo(now - ms, Host.app)
        assertEquals("just now", ago(30_000))
        assertEquals("a minute ago", ago(90_000))
        assertEquals("5  minutes ago", ago(5 * m + 30_000))
        assertEquals("an hour ago", ago(90 * m))
        assertEquals("5 hours ago", ago(5 * hour + 30 * m))
        assertEquals("3  days ago", ago(3 * 24 * hour + hour))
        assertEquals("5  minutes ago", Utils.getTimeAgo((now - 5 * m - 30_000) / 1000, Host.app))
        assertNull(Utils.getTimeAgo(now + 60 * m, Host.app))
        assertNull(Utils.getTimeAgo(0, Host.app))
    }
}
