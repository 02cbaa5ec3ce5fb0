/*
 * Covers the speed test from the main screen through SpeedTestActivity to its result screen,
 * against the speed-test server that the tests start and stop. A measurement starts only when
 * there is a network. The speed screen then changes download before upload, moves the gauge, and
 * finishes once it has started the result screen, which receives a NetworkSpeed and shows its
 * figures again. gaugeScaleArrowAndFigures feeds SpeedTestReport batches straight into a
 * SpeedTestTask. transferErrorClosesScreen checks which toast closes the screen when no server
 * answers.
 */
package com.dalsatro.freevipvpn.speed

import android.app.Activity
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dalsatro.freevipvpn.ApplicationObserver
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.host.SpeedTestServerStandIn
import com.dalsatro.freevipvpn.model.NetworkSpeed
import com.dalsatro.freevipvpn.screen.MainActivity
import com.dalsatro.freevipvpn.screen.speed.SpeedTestActivity
import com.dalsatro.freevipvpn.start.Host
import com.dalsatro.freevipvpn.utils.MemoryUtils
import com.google.android.gms.ads.AdView
import com.triggertrap.seekarc.SeekArc
import fr.bmartel.speedtest.SpeedTestReport
import fr.bmartel.speedtest.model.SpeedTestMode
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class SpeedTestTest {
    private val started get() = shadowOf(Host.app)

    @Before
    fun setUp() {
        Host.prepare()
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
    }

    @After
    fun tearDown() = SpeedTestServerStandIn.stop()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.figure(num: Int, unit: Int) = listOf(text(num), text(unit))

    /**
     * Units must match exactly, while the numbers may differ by up to 5 %. For example, live 26.0
     * against result 26.2 gives a ratio of about 0.992, which passes.
     */
    private fun assertSameFigure(live: List<String>, result: List<String>) {
        assertEquals(result[1], live[1])
        val ratio = live[0].toDouble() / result[0].toDouble()
        assertTrue("$live against $result", ratio in 0.95..1.05)
    }

    /**
     * Polls for up to 30 s, settling the looper 50 ms per pass, then asserts once more so that a
     * timeout fails instead of hanging.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) Host.settle(50)
        assertTrue(done())
    }

    @Test
    fun speedTestFromMainScreen() {
        SpeedTestServerStandIn.start()
        // With no network the Start button only shows a toast and starts nothing.
        Host.setNetwork(null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val start = main.get().findViewById<View>(R.id.btnStart)
        start.performClick()
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertNull(started.nextStartedActivity)

        Host.setNetwork(TRANSPORT_WIFI)
        val info = ShadowWifiInfo.newInstance()
        // The SSID is given in quotes, as WifiInfo reports it; the speed screen shows it without
        // them.
        shadowOf(info).setSSID("\"Home\"")
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
        shadowOf(Host.app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        start.performClick()
        val speed = Host.startNext(main)!!
        val s = speed.get()
        assertEquals("Home", s.text(R.id.tvNetwork))

        // Which figure changed first, and the gauge's highest point, while the reports arrive.
        val zero = s.text(R.id.tvUploadSpeed)
        // The upload text before any report is the baseline for both figures. D is added only
        // while order is empty and U only once, so "DU" means download changed first and upload
        // after it.
        var order = ""
        var gauge = 0
        waitFor {
            if (order == "" && s.text(R.id.tvDownloadSpeed) != zero) order += "D"
            if (!order.endsWith("U") && s.text(R.id.tvUploadSpeed) != zero) order += "U"
            gauge = maxOf(gauge, s.findViewById<SeekArc>(R.id.seekArc).progress)
            // The loop ends when the speed screen queues its next activity, the result screen.
            started.peekNextStartedActivity() != null
        }
        Host.settle()
        assertEquals("DU", order)
        assertTrue(gauge > 0)
        assertTrue(s.isFinishing)

        val result = Host.startNext(speed)!!
        val r = result.get()
        // The measured speeds travel in the intent under the key "serializable".
        val ns = r.intent.getSerializableExtra("serializable") as NetworkSpeed
        assertTrue(ns.downloadSpeed > 0 && ns.uploadSpeed > 0)
        // The stored speed is in bits per second; the result screen shows it divided by 8, as
        // bytes per second.
        assertEquals(MemoryUtils.getArrayReadableByteCountPerSecond(ns.downloadSpeed / 8, true).toList(), r.figure(R.id.tvDownload, R.id.tvDownloadMeasure))
        // The result shows the stored figures as the speed screen showed them, in the same unit; a
        // report the library sends after the last one may leave the live figure slightly off.
        assertSameFigure(s.figure(R.id.tvDownloadSpeed, R.id.tvDownloadMeasure), r.figure(R.id.tvDownload, R.id.tvDownloadMeasure))
        assertSameFigure(s.figure(R.id.tvUploadSpeed, R.id.tvUploadMeasure), r.figure(R.id.tvUpload, R.id.tvUploadMeasure))
        // Ping is shown as the stored number's toString.
        assertEquals(ns.ping.toString(), r.text(R.id.tvPing))

        // Result screen: banner loaded, Complete moves to the ad screen, Back leaves.
        assertNotNull(r.findViewById<AdView>(R.id.adView).loadedRequest)
        r.findViewById<View>(R.id.btnComplete).performClick()
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.slAd).visibility)
        r.onBackPressed()
        assertTrue(r.isFinishing)
        result.pause().stop().destroy()
        speed.destroy()
        main.destroy()
    }

    @Test
    fun gaugeScaleArrowAndFigures() {
        // No server runs, so only the reports fed in by hand below change the gauge.
        SpeedTestServerStandIn.stop()
        Host.setNetwork(null)
        val c = Robolectric.buildActivity(SpeedTestActivity::class.java).setup()
        val a = c.get()
        // Only the rate argument matters to the screen here; the other arguments are zero.
        fun report(rate: Long) = SpeedTestReport(SpeedTestMode.DOWNLOAD, 0f, 0, 0, 0, 0, BigDecimal.ZERO, BigDecimal(rate), 1)
        fun deliver(download: Boolean, vararg rates: Long) {
            val task = SpeedTestActivity.SpeedTestTask(a, download)
            // onProgressUpdate is called through reflection with access forced, so the batch
            // arrives on the test thread as if the task had published it.
            task.javaClass.getDeclaredMethod("onProgressUpdate", Array<SpeedTestReport>::class.java)
                .apply { isAccessible = true }.invoke(task, rates.map(::report).toTypedArray())
            Host.settle()
        }
        // rate in bits/s (100 % = 104857600) to the arc's progress
        for ((rate, progress) in listOf(5242880L to 16, 41943040L to 74, 62914560L to 85, 209715200L to 100)) {
            deliver(true, 1, rate) // of several reports the newest counts
            // Progress does not grow in proportion to the rate: 5 % of 104857600 gives 16, 40 %
            // gives 74, 60 % gives 85, and twice the full rate is held at 100.
            assertEquals(progress, a.findViewById<SeekArc>(R.id.seekArc).progress)
            // The arrow turns 2.7° per point of progress, starting from -111°; progress 16 gives
            // -67.8° and progress 100 gives 159°.
            assertEquals(-111f + progress * 2.7f, a.findViewById<ImageView>(R.id.ivArrow).rotation, 0.001f)
        }
        // A zero rate leaves the gauge and the download figure at the last reading. That reading,
        // 209715200 bits/s, is 26214400 bytes/s and is shown as 26.2 MB/s.
        deliver(true, 0)
        assertEquals(100, a.findViewById<SeekArc>(R.id.seekArc).progress)
        assertEquals(listOf("26.2", "MB/s"), a.figure(R.id.tvDownloadSpeed, R.id.tvDownloadMeasure))
        // An upload report of 8000000 bits/s, which is 1000000 bytes/s, fills the central figure
        // and the upload figure; the download figure keeps its value.
        deliver(false, 8_000_000)
        assertEquals(listOf("1.0", "MB/s"), a.figure(R.id.tvSpeed, R.id.tvMeasure))
        assertEquals(listOf("1.0", "MB/s"), a.figure(R.id.tvUploadSpeed, R.id.tvUploadMeasure))
        assertEquals(listOf("26.2", "MB/s"), a.figure(R.id.tvDownloadSpeed, R.id.tvDownloadMeasure))
        c.pause().stop().destroy()
    }

    @Test
    fun transferErrorClosesScreen() {
        SpeedTestServerStandIn.stop()
        // With Wi-Fi up but no server, the transfer fails with the generic message; with no
        // network at all, the screen reports no connection. In both cases it closes without
        // starting a result screen.
        for ((net, message) in listOf(TRANSPORT_WIFI to "Something went wrong. Please try again.", null to "No internet connection")) {
            Host.setNetwork(net)
            // Reset so that the toast checked below is the one from this pass.
            ShadowToast.reset()
            val c = Robolectric.buildActivity(SpeedTestActivity::class.java).setup()
            waitFor { c.get().isFinishing }
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertNull(started.nextStartedActivity)
            c.pause().stop().destroy()
        }
    }
}
