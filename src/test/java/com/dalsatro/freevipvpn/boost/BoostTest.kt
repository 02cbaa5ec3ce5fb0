/*
 * Tests the boost flow under Robolectric with fake launcher apps whose traffic is set on the
 * network-stats shadow. Each test builds apps with launcherApp, drives MainActivity or
 * BoostActivity, and waits with until for work that ends off the main thread. The main test
 * follows one path: the boost tab without usage access, granting it, the app list, closing the
 * checked apps, the finish screen, and a second boost right after. Other tests cover an empty
 * list, a search that ends after a pause and resume, and byte formatting.
 */
package com.dalsatro.freevipvpn.boost

import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsatro.freevipvpn.ApplicationObserver
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.host.ShadowNetworkStatsManager
import com.dalsatro.freevipvpn.screen.MainActivity
import com.dalsatro.freevipvpn.screen.boost.BoostActivity
import com.dalsatro.freevipvpn.screen.boost.BoostFragment
import com.dalsatro.freevipvpn.start.Host
import com.dalsatro.freevipvpn.utils.MemoryUtils
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class BoostTest {
    private val app get() = Host.app
    /**
     * Read through the getter on every use, so it always wraps the current application's package
     * manager.
     */
    private val pm get() = shadowOf(app.packageManager)

    @Before
    fun setUp() {
        Host.prepare()
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        // Makes the usage-access settings intent resolve, so the boost button has an activity to
        // start when access is missing.
        pm.addResolveInfoForIntent(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Usage" } })
    }

    /** A launcher app that received [rx] bytes on Wi-Fi and sent [tx] on mobile. */
    private fun launcherApp(pkg: String, uid: Int, rx: Long, tx: Long, home: Boolean = false) {
        // The label is the upper-cased package name, which is what the list rows show in tvName.
        val ai = ApplicationInfo().apply { packageName = pkg; this.uid = uid; nonLocalizedLabel = pkg.uppercase() }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ai }
            // A home app gets a CATEGORY_HOME filter; the main test expects such an app to be left
            // out of the list despite its large traffic.
            if (home) filter = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) }
        })
        // Traffic is split over two networks so the list total must add both: com.a.heavy is
        // 200,000 + 100,000 = 300,000 bytes, shown as 300.0 kB.
        ShadowNetworkStatsManager.setUsage(uid, TYPE_WIFI, rx, 0)
        ShadowNetworkStatsManager.setUsage(uid, TYPE_MOBILE, 0, tx)
    }

    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName, mode)

    /**
     * Polls cond for up to 20 seconds, settling Host and sleeping 20 ms between checks, and fails
     * with "timed out" after that.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) { assertTrue("timed out", System.currentTimeMillis() < end); Host.settle(); Thread.sleep(20) }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun boostFromTheTab() {
        launcherApp("com.a.heavy", 20001, 200_000, 100_000)
        launcherApp("com.a.mid", 20002, 3_000, 2_000)
        launcherApp("com.a.light", 20003, 60, 50)
        // 100 bytes in all; the expected list keeps com.a.light at 110 bytes but not this app.
        launcherApp("com.a.cut", 20004, 50, 50)
        launcherApp("com.a.home", 20005, 900_000, 0, home = true)
        // The app's own uid also gets heavy traffic; it must not show up in the expected list.
        ShadowNetworkStatsManager.setUsage(app.applicationInfo.uid, TYPE_WIFI, 900_000, 0)
        // Without usage access the tab shows the no-permission text and the button opens the
        // usage-access settings instead of boosting.
        usageAccess(AppOpsManager.MODE_DEFAULT)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        Host.settle()
        val tab = main.get().supportFragmentManager.fragments.first { it is BoostFragment }.requireView()
        assertEquals(app.getString(R.string.boost_no_permission), text(tab, R.id.tvStatus))
        // This percent is the figure the finish screen later scales by the share of apps closed.
        BoostFragment.percent = 11
        tab.findViewById<View>(R.id.btnBoost).performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        // Once access is allowed, pausing and resuming the main screen is expected to start
        // BoostActivity.
        main.pause().resume()

        val boost = Host.startNext(main)!!
        assertTrue(boost.get() is BoostActivity)
        val list = boost.get().findViewById<RecyclerView>(R.id.recyclerView)
        val rows = { (0 until list.childCount).map { list.getChildAt(it) } }
        // Rows count as ready only when the list is visible and every row has its icon.
        until { list.isShown && rows().isNotEmpty() && rows().all { it.findViewById<ImageView>(R.id.ivIcon).drawable != null } }
        // Rows are sorted by total bytes, largest first, and every row starts checked.
        assertEquals(listOf("COM.A.HEAVY 300.0 kB true", "COM.A.MID 5.0 kB true", "COM.A.LIGHT 110 B true"),
            rows().map { "${text(it, R.id.tvName)} ${text(it, R.id.tvSize)} ${it.findViewById<CheckBox>(R.id.cbDel).isChecked}" })
        assertEquals("3", text(list.rootView, R.id.tvCount))
        rows()[2].findViewById<View>(R.id.cbDel).performClick()
        boost.get().findViewById<View>(R.id.btnBoost).performClick()
        until { shadowOf(app).peekNextStartedActivity() != null }
        // Killed in list order; the unchecked last row must not be the last one killed.
        assertEquals("com.a.mid", shadowOf(app.getSystemService(ActivityManager::class.java)).backgroundPackage)
        val finish = Host.startNext(boost)!!
        // Two of the three rows were closed, so the figure is 2 / 3 * 11 = 7.33, rounded up to 8.
        assertEquals("8", text(finish.get().window.decorView, R.id.tvStatus2)) // ceil(2 / 3 * 11)
        boost.destroy()

        finish.pause()
        main.restart().resume()
        finish.stop().destroy()
        // Back on the main screen after a finished boost, the tab reports the good status.
        assertEquals(app.getString(R.string.boost_good), text(tab, R.id.tvStatus))
        tab.findViewById<View>(R.id.btnBoost).performClick()
        val again = Host.startNext(main)!!
        Host.settle()
        // A second boost straight away shows the boosting text and never reveals the app list.
        assertEquals(app.getString(R.string.boost_boosting), text(again.get().window.decorView, R.id.tvStatus))
        assertFalse(again.get().findViewById<View>(R.id.llClear).isShown)
        again.pause().stop().destroy()
        main.destroy()
    }

    @Test
    fun nothingToCloseBoostsAtOnceToZero() {
        // The only app has 100 bytes, so the list is empty and the finish screen opens without any
        // tap.
        launcherApp("com.a.cut", 20004, 100, 0)
        val intent = Intent(app, BoostActivity::class.java).putExtra(BoostActivity.EXTRA_PERCENT, 15)
        val boost = Robolectric.buildActivity(BoostActivity::class.java, intent).setup()
        until { shadowOf(app).peekNextStartedActivity() != null }
        val finish = Host.startNext(boost)!!
        // With nothing closed the figure is 0, whatever EXTRA_PERCENT was, and the figure row
        // stays hidden.
        assertEquals(0, finish.get().intent.getSerializableExtra("serializable"))
        assertFalse(finish.get().findViewById<View>(R.id.llStatus2).isShown)
        boost.destroy(); finish.pause().stop().destroy()
    }

    @Test
    fun searchEndingAfterFullProgressAndAResumeStillShowsTheList() {
        launcherApp("com.a.heavy", 20001, 200_000, 100_000)
        val held = ArrayList<Runnable>()
        ShadowPausedAsyncTask.overrideExecutor { held.add(it) } // the search ends when the test says
        val boost = Robolectric.buildActivity(BoostActivity::class.java, Intent(app, BoostActivity::class.java)).setup()
        val progress = boost.get().findViewById<TextView>(R.id.tvProgress)
        // Progress reaches 100% while the search tasks are still held.
        until { progress.text == "100%" }
        boost.pause().resume()
        Thread.sleep(300)
        // Running the held tasks only now ends the search after the pause and resume; the list
        // must still appear and the progress must stay at 100%.
        held.forEach { it.run() }
        until { boost.get().findViewById<View>(R.id.llClear).isShown }
        assertEquals("100%", progress.text.toString())
        boost.pause().stop().destroy()
    }

    @Test
    fun byteFormats() {
        // SI steps by 1000. 999,960 is 999.96 kB, which would round to 1000.0, so it is expected
        // to move up a unit and show as 1.0 MB.
        val si = mapOf(0L to "0 B", 999L to "999 B", 1000L to "1.0 kB", 1_500_000L to "1.5 MB", 999_960L to "1.0 MB", 3_000_000_000L to "3.0 GB")
        si.forEach { (b, s) -> assertEquals(s, MemoryUtils.getReadableByteCount(b, true)) }
        // Binary steps by 1024: 1,500,000 / 1,048,576 is about 1.43, so 1.4 MiB.
        val bin = mapOf(1023L to "1023 B", 1024L to "1.0 KiB", 1_500_000L to "1.4 MiB", 1L shl 30 to "1.0 GiB")
        bin.forEach { (b, s) -> assertEquals(s, MemoryUtils.getReadableByteCount(b, false)) }
        assertArrayEquals(arrayOf("1.0", "MB/s"), MemoryUtils.getArrayReadableByteCountPerSecond(1_000_000, true))
        assertArrayEquals(arrayOf("2.0", "KiB/s"), MemoryUtils.getArrayReadableByteCountPerSecond(2048, false))
        // Below one unit the count is shown whole, with no decimal.
        assertArrayEquals(arrayOf("512", "B/s"), MemoryUtils.getArrayReadableByteCountPerSecond(512, true))
    }
}
