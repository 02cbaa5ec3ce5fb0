/*
 * Tests the hotspot page of MainActivity, opened with type 4, against a tethering shadow on
 * ConnectivityManager. Every test builds and sets up the activity before it runs and tears it down
 * after. The tests cover the permission requests before a start, turning tethering on and off, a
 * start that fails, leaving the page while a start is pending, the input checks of the pre-Oreo
 * launch path, and the thread on which WifiApManager delivers its client list.
 */
package com.dalsatro.freevipvpn.hotspot

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.app.AppOpsManager
import android.app.AppOpsManager.*
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.viewpager.widget.ViewPager
import com.dalsatro.freevipvpn.ApplicationObserver
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.host.ShadowTetheringConnectivityManager
import com.dalsatro.freevipvpn.screen.MainActivity
import com.dalsatro.freevipvpn.screen.hotspot.HotspotFragment
import com.dalsatro.freevipvpn.start.Host
import com.dalsatro.freevipvpn.utils.hotspot.preoreo.ClientScanResult
import com.dalsatro.freevipvpn.utils.hotspot.preoreo.FinishScanListener
import com.dalsatro.freevipvpn.utils.hotspot.preoreo.WifiApManager
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HotspotTest {
    /**
     * Type 4 selects the hotspot page of the pager.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Host.app, MainActivity::class.java).putExtra("type", 4))
    /**
     * Looked up on every use, so it reads the tethering state the app changes.
     */
    private val tether get() = Shadow.extract<ShadowTetheringConnectivityManager>(Host.app.getSystemService(ConnectivityManager::class.java))
    private lateinit var f: HotspotFragment
    private fun <T : android.view.View> v(id: Int) = f.requireView().findViewById<T>(id)

    @Before
    fun setUp() {
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        Host.prepare()
        main.setup()
        // The fragment is looked up by the tag MainActivity gives page 4.
        f = main.get().supportFragmentManager.findFragmentByTag(main.get().getFragmentTag(4)) as HotspotFragment
    }

    @After
    fun tearDown() { main.pause().stop().destroy() }

    // Settings.System.canWrite answers the WRITE_SETTINGS app op (allowed by default in Robolectric).
    private fun canWrite(mode: Int) = shadowOf(Host.app.getSystemService(AppOpsManager::class.java))
        .setMode(OPSTR_WRITE_SETTINGS, Process.myUid(), Host.app.packageName, mode)

    private fun grant() {
        // A start needs both coarse location and the write-settings app op.
        shadowOf(Host.app).grantPermissions(ACCESS_COARSE_LOCATION)
        canWrite(MODE_ALLOWED)
    }

    private fun tap() {
        v<ImageView>(R.id.ivEnable).performClick()
    }

    private fun assertOn(on: Boolean) {
        // Waits 600 ms of Host time before checking that tethering, the button selection and the
        // status circle all agree.
        Host.settle(600)
        assertEquals(on, tether.isTethering)
        assertEquals(on, v<ImageView>(R.id.ivEnable).isSelected)
        val bg = if (on) R.drawable.circle_green else R.drawable.circle_gray
        assertEquals(bg, shadowOf(v<ImageView>(R.id.ivStatus).background).createdFromResId)
    }

    @Test
    fun tapAsksForPermissionsThenStartsHotspot() {
        canWrite(MODE_ERRORED)
        tap()
        // Drains every started activity, since the write-settings page need not be the first one
        // started.
        val asked = generateSequence { shadowOf(Host.app).nextStartedActivity }.map { it.action }.toList()
        assertTrue(asked.toString(), Settings.ACTION_MANAGE_WRITE_SETTINGS in asked)
        assertArrayEquals(arrayOf(ACCESS_COARSE_LOCATION), shadowOf(main.get()).lastRequestedPermission.requestedPermissions)
        // Missing permissions mean the tap only asks for them and never starts tethering.
        assertFalse(tether.isTethering)

        grant()
        Host.settle(600)
        tap()
        // The opening text shows at once, before the start settles.
        assertEquals(Host.app.getString(R.string.hotspot_opening), v<TextView>(R.id.tvStatus).text.toString())
        assertOn(true)
    }

    @Test
    fun tapsToggleAndFailedStartStaysOff() {
        grant()
        tether.startFails = true
        tap()
        assertOn(false)
        // A failed start leaves the page off with an empty status text.
        assertEquals("", v<TextView>(R.id.tvStatus).text.toString())
        tether.startFails = false
        tap()
        assertOn(true)
        tap()
        assertOn(false)
    }

    @Test
    fun leavingThePageWhileTheStartIsPendingIsQuiet() {
        grant()
        tap()
        // Switching pages destroys the fragment's view while the start is still pending.
        main.get().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(0, false)
        assertNull(f.view)
        Host.settle(600)
        // The pending start still completes, and its result reaching a page with no view must not
        // throw.
        assertTrue(tether.isTethering)
    }

    @Test
    fun preOreoInputChecks() {
        val toast = { ShadowToast.getTextOfLatestToast() }
        f.launchHotspot()
        // An empty name is rejected before anything else.
        assertEquals(Host.app.getString(R.string.hotspot_empty_name), toast())
        v<EditText>(R.id.etName).setText("Cafe")
        v<SwitchCompat>(R.id.switchPass).isChecked = true
        // Seven characters is expected to be rejected as too short; eight passes.
        v<EditText>(R.id.etPass).setText("1234567")
        f.launchHotspot()
        assertEquals(Host.app.getString(R.string.hotspot_empty_pass), toast())
        // Cleared so the null check below sees only toasts from the next launch.
        ShadowToast.reset()
        v<EditText>(R.id.etPass).setText("12345678")
        f.launchHotspot()
        assertNull(toast())
        // Even with valid input this path leaves the state EMPTY and the button unselected.
        assertEquals(HotspotFragment.EMPTY, f.state)
        assertFalse(v<ImageView>(R.id.ivEnable).isSelected)
    }

    @Test
    fun clientListComesBackOnMainThread() {
        // Stays null until the callback runs, so the wait below knows the scan finished.
        var onMain: Boolean? = null
        // With onlyReachables false no device is contacted; the scan reads the ARP table on its
        // own thread and posts the result through a main-looper Handler.
        WifiApManager(Host.app).getClientList(false, object : FinishScanListener {
            override fun onFinishScan(clients: ArrayList<ClientScanResult>) {
                onMain = Looper.myLooper() == Looper.getMainLooper()
            }
        })
        Host.settleUntil { onMain != null }
        assertEquals(true, onMain)
    }
}
