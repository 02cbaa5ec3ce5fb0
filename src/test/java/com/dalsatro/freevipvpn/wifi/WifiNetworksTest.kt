/*
 * Tests WifiFragment, the Wi-Fi list in MainActivity, through Robolectric's WifiManager shadow.
 * Scan results and saved configurations go in; the RecyclerView rows, the configured networks and
 * their enabled state come out. The fragment runs a polling thread while open, so
 * WifiFragment.isScanning is cleared before each test and tearDown waits for the thread to end.
 * Rows are read only after a scan broadcast, or after the fragment's own rescan, followed by a
 * settle. Taps go through the same rows, and a network that needs a new password opens
 * WifiConnectDialog.
 */
package com.dalsatro.freevipvpn.wifi

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.content.Intent
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsatro.freevipvpn.ApplicationObserver
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.screen.MainActivity
import com.dalsatro.freevipvpn.screen.wifi.WifiFragment
import com.dalsatro.freevipvpn.screen.wifi_scan.WifiConnectDialog
import com.dalsatro.freevipvpn.start.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class WifiNetworksTest {
    private val wm get() = Host.app.getSystemService(WifiManager::class.java)
    private var main: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        Host.prepare()
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        // The static flag is cleared so that a value left by an earlier test does not carry over.
        WifiFragment.isScanning = false
        shadowOf(Host.app).grantPermissions(ACCESS_COARSE_LOCATION)
        Host.setNetwork(TRANSPORT_WIFI)
    }

    @After
    fun tearDown() {
        main?.pause()?.stop()?.destroy()
        Thread.sleep(1100) // lets the fragment's polling thread see the cleared flag and end
        Host.settle(100)
    }

    private fun open(): WifiFragment {
        // The type extra 5 opens MainActivity on the Wi-Fi content, and the fragment is found by
        // the tag MainActivity gives that type.
        main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("type", 5)).setup()
        Host.settle(100)
        return main!!.get().supportFragmentManager.findFragmentByTag(main!!.get().getFragmentTag(5)) as WifiFragment
    }

    /**
     * Each scanned network gets a distinct BSSID from its index and the frequency 2412. levels
     * pairs with nets by position, so it needs at least as many entries as there are networks.
     */
    private fun scanned(vararg nets: Pair<String, String>, levels: IntArray) {
        shadowOf(wm).setScanResults(nets.mapIndexed { i, (ssid, caps) ->
            ShadowScanResult.newInstance(ssid, "00:00:00:00:00:0$i", caps, levels[i], 2412)
        })
    }

    /** The list as shown after a scan (or, with [scan] false, as it stands): section titles, network names, "*" after the connected one. */
    private fun rows(f: WifiFragment, scan: Boolean = true): List<String> {
        if (scan) Host.app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        Host.settle(100)
        val list = f.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // A hidden list reads as empty, which is how the empty-scan state appears.
        if (!list.isShown) return emptyList()
        // Section rows have tvTitle; network rows fall through to tvName.
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            row.findViewById<TextView>(R.id.tvTitle)?.text?.toString()
                ?: (row.findViewById<TextView>(R.id.tvName).text.toString() +
                    if (row.findViewById<View>(R.id.ivStatus).isShown) "*" else "")
        }
    }

    /**
     * single fails the test if the name matches no row or more than one.
     */
    private fun tap(f: WifiFragment, ssid: String) {
        val list = f.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tvName)?.text == ssid }.performClick()
        Host.settle(100)
    }

    /**
     * SSID and key are wrapped in quotes, as WifiConfiguration stores them, and added compares
     * against that quoted form.
     */
    private fun saved(ssid: String, key: String) = wm.addNetwork(WifiConfiguration().apply { SSID = "\"$ssid\""; preSharedKey = "\"$key\"" })

    private fun added(ssid: String) = wm.configuredNetworks.single { it.SSID == "\"$ssid\"" }

    @Test
    fun listsNetworksAndConnectsOpenAndWithPassword() {
        saved("Home", "homekey1")
        scanned("Cafe" to "[ESS]", "Home" to "[WPA2-PSK-CCMP][ESS]", "Office" to "[WPA2-PSK-CCMP][ESS]", levels = intArrayOf(-60, -50, -40))
        // The connected SSID is given without quotes, and the fragment still marks Home as
        // connected.
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home") })
        val f = open()
        // Home at -50 comes before Cafe at -60 in the first section; Office goes under a password
        // heading because no key for it is saved.
        assertEquals(listOf("Available networks", "Home*", "Cafe", "Password required", "Office"), rows(f))

        // An open network is added with no key and enabled at once.
        tap(f, "Cafe")
        val cafe = added("Cafe")
        assertTrue(shadowOf(wm).isNetworkEnabled(cafe.networkId))
        assertNull(cafe.preSharedKey)

        tap(f, "Home") // connects with its saved key
        assertEquals("\"homekey1\"", added("Home").preSharedKey)
        assertTrue(shadowOf(wm).isNetworkEnabled(added("Home").networkId))

        tap(f, "Office")
        val dialog = f.childFragmentManager.findFragmentByTag(WifiConnectDialog.TAG) as WifiConnectDialog
        val connect = dialog.requireView().findViewById<TextView>(R.id.tvConnect)
        val pass = dialog.requireView().findViewById<EditText>(R.id.etPass)
        // Connect stays disabled below eight characters: seven keeps it off, and eight turns it
        // on.
        pass.setText("1234567")
        assertFalse(connect.isEnabled)
        pass.setText("12345678")
        assertTrue(connect.isEnabled)
        connect.performClick()
        Host.settle(100)
        val office = added("Office")
        assertEquals("\"12345678\"", office.preSharedKey)
        assertTrue(shadowOf(wm).isNetworkEnabled(office.networkId))
        // Connecting dismisses the dialog.
        assertNull(f.childFragmentManager.findFragmentByTag(WifiConnectDialog.TAG))
    }

    @Test
    fun sectionsBySecurityAndSavedKeyStrongestFirst() {
        saved("Known", "knownkey")
        scanned("Wep" to "[WEP][ESS]", "Open1" to "[ESS]", "Wpa" to "[WPA-PSK-TKIP][ESS]", "Known" to "[WPA2-PSK-CCMP][ESS]",
            "Eap" to "[IEEE8021X][ESS]", "Open2" to "", "Wpa2" to "[WPA2-PSK-CCMP][ESS]", levels = intArrayOf(-80, -70, -40, -60, -50, -30, -90))
        val f = open()
        // The first section holds the open networks, including Open2 with empty capabilities, and
        // the network with a saved key, strongest first: -30, -60, -70. Every other secured
        // network, WEP and EAP included, goes to the second section, also strongest first: -40,
        // -50, -80, -90.
        assertEquals(listOf("Available networks", "Open2", "Known", "Open1",
            "Password required", "Wpa", "Eap", "Wep", "Wpa2"), rows(f))
        // With no results the list hides and tvEmpty shows.
        shadowOf(wm).setScanResults(emptyList())
        assertEquals(emptyList<String>(), rows(f))
        assertTrue(f.requireView().findViewById<View>(R.id.tvEmpty).isShown)
    }

    @Test
    fun rescansEveryFiveSecondsWhileOpen() {
        scanned("Cafe" to "[ESS]", levels = intArrayOf(-60))
        val f = open()
        // No broadcast is sent in this test, so only the fragment's own rescans change the list.
        Host.settleUntil { rows(f, scan = false).isNotEmpty() }
        assertEquals(listOf("Available networks", "Cafe"), rows(f, scan = false))
        scanned("Cafe" to "[ESS]", "Bar" to "[ESS]", levels = intArrayOf(-60, -50))
        // Up to nine rounds of about 1.9 s each, stopping once the new network shows, cover a
        // five-second rescan with time to spare.
        repeat(9) { if (rows(f, scan = false).size < 3) { Thread.sleep(900); Host.settle(1000) } }
        // Bar at -50 sorts before Cafe at -60.
        assertEquals(listOf("Available networks", "Bar", "Cafe"), rows(f, scan = false))
    }

    @Test
    fun wifiOffShowsDisabledStateAndTurnOnOpensWifiSettings() {
        wm.isWifiEnabled = false
        val f = open()
        val list = f.requireView().findViewById<View>(R.id.llEnable)
        val off = f.requireView().findViewById<View>(R.id.llDisable)
        // With Wi-Fi off, the disabled panel shows and no scanning runs.
        assertTrue(off.isShown && !list.isShown && !WifiFragment.isScanning)
        f.requireView().findViewById<View>(R.id.btnEnable).performClick()
        // The enable button opens the system Wi-Fi settings rather than turning Wi-Fi on itself.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(Host.app).nextStartedActivity.action)
        wm.isWifiEnabled = true
        // The resume picks up the new Wi-Fi state and starts scanning.
        main!!.pause().resume()
        assertTrue(list.isShown && !off.isShown && WifiFragment.isScanning)
        f.requireView().findViewById<View>(R.id.btnDisable).performClick()
        // The disable button turns Wi-Fi off itself and stops scanning.
        assertTrue(off.isShown && !wm.isWifiEnabled && !WifiFragment.isScanning)
    }
}
