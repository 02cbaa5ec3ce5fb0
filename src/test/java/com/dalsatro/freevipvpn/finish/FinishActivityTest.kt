/*
 * Checks what FinishActivity shows for each result type (speed test, boost, Wi-Fi check) when
 * opened with its figure in the "serializable" extra. The tests also cover a missing figure, which
 * closes the screen, the banner and Back handling, the hidden banner for subscribers, and how many
 * result screens the stored count records.
 */
package com.dalsatro.freevipvpn.finish

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dalsatro.freevipvpn.ApplicationObserver
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.model.NetworkSpeed
import com.dalsatro.freevipvpn.repository.DefaultKeyStorage
import com.dalsatro.freevipvpn.screen.finish.FinishActivity
import com.dalsatro.freevipvpn.screen.finish.FinishActivity.Companion.BOOST
import com.dalsatro.freevipvpn.screen.finish.FinishActivity.Companion.SPEEDTEST
import com.dalsatro.freevipvpn.screen.finish.FinishActivity.Companion.WIFI
import com.dalsatro.freevipvpn.start.Host
import com.google.android.gms.ads.AdView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.Serializable

@RunWith(RobolectricTestRunner::class)
class FinishActivityTest {
    @Before
    fun setUp() {
        Host.prepare()
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
    }

    /**
     * Passes the figure as the "serializable" extra and the result type as "type", then runs the
     * activity through setup.
     */
    private fun open(type: Int, extra: Serializable?) = Robolectric.buildActivity(FinishActivity::class.java,
        Intent(Host.app, FinishActivity::class.java).putExtra("serializable", extra).putExtra("type", type)).setup()

    private fun Activity.texts(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }
    private fun Activity.shown(vararg ids: Int) = ids.map { findViewById<View>(it).visibility }

    @Test
    fun eachTypeTextsFiguresAndCount() {
        // Speeds come in bits/s and show in bytes/s.
        var a = open(SPEEDTEST, NetworkSpeed().apply { downloadSpeed = 8_000_000; uploadSpeed = 12_000; ping = 42 }).get()
        // 8,000,000 bits/s is 1,000,000 bytes/s (1.0 MB/s) and 12,000 bits/s is 1,500 bytes/s (1.5
        // kB/s); ping shows as given.
        assertEquals(listOf("Speed test complete", "1.0 MB/s", "1.0", "MB/s", "42", "1.5", "kB/s"),
            a.texts(R.id.tvTitl, R.id.tvSpeed, R.id.tvDownload, R.id.tvDownloadMeasure, R.id.tvPing, R.id.tvUpload, R.id.tvUploadMeasure))

        a = open(BOOST, 7).get()
        // The boost figure appears unchanged in both figure fields.
        assertEquals(listOf("Boost complete", "Connection speed improved by", "7", "7"),
            a.texts(R.id.tvTitl, R.id.tvStatus, R.id.tvStatus2, R.id.tvStatus2li))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), a.shown(R.id.llStatus2, R.id.llStatus2li))

        a = open(BOOST, 0).get()
        // A boost of 0 hides the status texts and removes the figure row altogether (GONE rather
        // than INVISIBLE).
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.GONE),
            a.shown(R.id.tvStatus, R.id.tvStatusli, R.id.tvStatus2li, R.id.llStatus2))

        a = open(WIFI, null).get()
        assertEquals(listOf("Wi-Fi check complete", "Your Wi-Fi connection is safe"), a.texts(R.id.tvTitl, R.id.tvStatus))
        assertTrue("Encryption, DNS, router and connections were checked." in Host.texts(a))
        // The Wi-Fi check needs no figure, so a null extra keeps the screen open.
        assertFalse(a.isFinishing)

        // Each of the four screens opened in this test, the zero boost included, adds one to the
        // count.
        assertEquals(4, DefaultKeyStorage(Host.app).countScan)
    }

    @Test
    fun withoutItsFigureTheScreenClosesQuietly() {
        // Speed test and boost results close themselves at once when no figure is passed.
        for (type in listOf(SPEEDTEST, BOOST)) assertTrue(open(type, null).get().isFinishing)
    }

    @Test
    fun bannerBackAndSubscriber() {
        var c = open(WIFI, null)
        var a = c.get()
        // For a non-subscriber the banner has been given a request to load.
        assertNotNull(a.findViewById<AdView>(R.id.adView).loadedRequest)
        // Back on the result moves to the ad screen; Back there (its close button) leaves.
        a.onBackPressed()
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), a.shown(R.id.slAd, R.id.slFinish, R.id.ivClose))
        assertFalse(a.isFinishing)
        a.findViewById<View>(R.id.ivClose).performClick()
        assertTrue(a.isFinishing)
        c.pause().stop().destroy()

        // As a subscriber the banner is hidden and is never asked to load.
        DefaultKeyStorage(Host.app).isSubscribe = true
        c = open(WIFI, null)
        a = c.get()
        assertEquals(View.GONE, a.findViewById<AdView>(R.id.adView).visibility)
        assertNull(a.findViewById<AdView>(R.id.adView).loadedRequest)
        c.pause().stop().destroy()
    }
}
