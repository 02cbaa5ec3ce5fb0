/*
 * Exercises the signal tab of MainActivity, which shows the Wi-Fi RSSI, or with Wi-Fi off the RSRP
 * of the registered LTE cell, as a number and a rating text. Readings come from a background loop
 * while the screen is resumed. signalFromTheTab therefore polls the views until they match, while
 * ratings pauses the screen, waits for the loop to stop and calls SignalFragment.update by hand.
 * Wi-Fi and cell values are set on the Robolectric shadows before each reading, and the Boost
 * button is checked against the usage-access app op.
 */
package com.dalsatro.freevipvpn.signal

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import com.dalsatro.freevipvpn.ApplicationObserver
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.screen.MainActivity
import com.dalsatro.freevipvpn.screen.boost.BoostActivity
import com.dalsatro.freevipvpn.screen.signal.SignalFragment
import com.dalsatro.freevipvpn.start.Host
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder

@RunWith(RobolectricTestRunner::class)
class SignalTest {
    private val app get() = Host.app
    private val wifi get() = app.getSystemService(WifiManager::class.java)

    @Before
    fun setUp() {
        Host.prepare()
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        // The static flag is reset so that a value left by an earlier test cannot carry into this
        // one.
        SignalFragment.isScanning = false
    }

    private fun openTab() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        // Tab index 3 holds SignalFragment; settling lets the fragment transaction and the first
        // layout run.
        it.get().findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        Host.settle()
    }

    /**
     * Throws if the tab's fragment was never added.
     */
    private fun fragment(main: MainActivity) = main.supportFragmentManager.fragments.first { it is SignalFragment } as SignalFragment

    private fun rssi(dbm: Int) = shadowOf(wifi).setConnectionInfo(WifiInfo.Builder().setRssi(dbm).build())

    /**
     * Replaces the whole cell list with one LTE cell; the ratings test uses an unregistered cell
     * for the no-signal case.
     */
    private fun cell(dbm: Int, registered: Boolean = true) = shadowOf(app.getSystemService(TelephonyManager::class.java)).setAllCellInfo(
        listOf(CellInfoLteBuilder.newBuilder().setRegistered(registered)
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(dbm).build()).build()))

    /**
     * Returns the number text first and the rating text second.
     */
    private fun shows(v: View) = listOf(R.id.tvSignal, R.id.tvStatus).map { v.findViewById<TextView>(it).text.toString() }

    @Test
    fun signalFromTheTab() {
        rssi(-90)
        val main = openTab()
        val v = fragment(main.get()).requireView()
        // Without location permission the status asks for it and Boost stays hidden.
        assertEquals(app.getString(R.string.signal_give_permission), shows(v)[1])
        assertFalse(v.findViewById<View>(R.id.btnBoost).isShown)
        v.findViewById<View>(R.id.btnEnable).performClick()
        assertArrayEquals(arrayOf(ACCESS_COARSE_LOCATION), shadowOf(main.get()).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // The pause and resume makes the fragment see the granted permission and start reading.
        main.pause().resume()
        // Readings arrive from the background loop, so expect retries for up to five seconds,
        // settling the main looper and sleeping 50 ms between checks, before it asserts.
        val end = System.currentTimeMillis() + 5000
        fun expect(vararg s: String) {
            while (shows(v) != s.toList() && System.currentTimeMillis() < end) { Host.settle(); Thread.sleep(50) }
            assertEquals(s.toList(), shows(v))
        }
        expect("-90", app.getString(R.string.signal_good))
        // With Wi-Fi disabled the reading comes from the cell instead; -101 dBm rates as middle.
        wifi.isWifiEnabled = false
        cell(-101)
        expect("-101", app.getString(R.string.signal_middle))

        // Boost: without usage access it asks for the settings, with it BoostActivity opens.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Usage" } })
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // MODE_DEFAULT counts as no usage access, so the click opens the usage-access settings;
        // that start needs the resolver added above.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
        v.findViewById<View>(R.id.btnBoost).performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        v.findViewById<View>(R.id.btnBoost).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(BoostActivity::class.java.name, next.component!!.className)
        // The extra is read with a default of -1, so a missing extra cannot pass as 0.
        assertEquals(0, next.getIntExtra(BoostActivity.EXTRA_PERCENT, -1))

        main.pause()
        Thread.sleep(1200) // the loop sees the flag cleared and ends
        main.stop().destroy()
    }

    @Test
    fun ratings() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        val main = openTab()
        // Pausing and then waiting past the loop's period stops the background readings, so only
        // the update calls below change the views.
        main.pause()
        Thread.sleep(1200)
        val f = fragment(main.get())
        fun read(): List<String> { f.update(); Host.settle(); return shows(f.requireView()) }
        val s = { id: Int -> app.getString(id) }
        // Each pair sits one step either side of a boundary: -103 is low, -102 to -100 are middle,
        // -99 to -80 are good, and -79 is best.
        val bands = listOf(-103 to R.string.signal_low, -102 to R.string.signal_middle, -100 to R.string.signal_middle,
            -99 to R.string.signal_good, -80 to R.string.signal_good, -79 to R.string.signal_best)
        for ((dbm, res) in bands) { rssi(dbm); assertEquals(listOf("$dbm", s(res)), read()) }
        wifi.isWifiEnabled = false
        cell(-140)
        // Cell readings use the same scale, so -140 dBm rates as low.
        assertEquals(listOf("-140", s(R.string.signal_low)), read())
        cell(-70, registered = false)
        // An unregistered cell gives no reading, so both fields show the no-signal text.
        assertEquals(listOf(s(R.string.signal_no), s(R.string.signal_no)), read())
        f.update() // a reading still queued when the screen goes is dropped
        main.stop().destroy()
        // Settles so that the dropped reading would show up here if it still reached the destroyed
        // view.
        Host.settle()
    }
}
