/*
 * Drives a two-stage screen. In the scan stage, a background task collects launcher apps whose
 * traffic exceeds 100 bytes while a progress counter climbs to 100. In the boost stage, the screen
 * kills the background processes of the checked apps, the counter climbs to 100 again, and then
 * FinishActivity starts with a computed result. Ticks are scheduled every 100 ms on a
 * single-thread executor and posted to a main-thread Handler, so the counter and views change only
 * on the UI thread. Leaving the scan stage needs both the counter at 100 and a finished search,
 * and checkCanLaunchNext is called from both sides so that whichever finishes last moves on.
 */
package com.dalsatro.freevipvpn.screen.boost

import android.app.ActivityManager
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.triggertrap.seekarc.SeekArc
import com.dalsatro.freevipvpn.Delegate
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.model.App
import com.dalsatro.freevipvpn.repository.KeyStorage
import com.dalsatro.freevipvpn.screen.finish.FinishActivity
import com.dalsatro.freevipvpn.utils.YandexHelper
import com.dalsatro.freevipvpn.utils.traffic.NetworkStatsHelper
import com.dalsatro.freevipvpn.utils.traffic.TrafficStatsHelper
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class BoostActivity : AppCompatActivity() {

    @Inject lateinit var keyStorage: KeyStorage

    /**
     * Set only in finishSearch and read by checkCanLaunchNext.
     */
    private var isSearchFinished: Boolean = false
    private var schedule: ScheduledFuture<*>? = null
    /**
     * Scheduling on this executor after shutdown would throw, which is why runUpdate checks
     * isShutdown first.
     */
    private val executorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Both stages end only when this equals exactly 100.
     */
    private var currentPercent: Int = 0
    private val updateProgressTask = Runnable { updateProgress() }
    private val handler = Handler()
    private var stage: Int = BoostActivity.SEARCH
    private var appList: ArrayList<App> = ArrayList()
    /**
     * The adapter shares this exact list instance, so finishSearch refills it in place instead of
     * replacing it.
     */
    private var adapter = AppAdapter(appList)
    private var percent: Int = 0
    private var countChecked: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boost)

        findViewById<View>(R.id.ivBack).setOnClickListener {
            stopUpdate()
            finish()
        }

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            this.layoutManager = LinearLayoutManager(this@BoostActivity)
            this.adapter = this@BoostActivity.adapter
        }

        findViewById<Button>(R.id.btnBoost).setOnClickListener { launchBoost() }
        // Swallows clicks so they don't reach the views underneath
        findViewById<View>(R.id.viewEmpty).setOnClickListener {  }

        // The scan runs only if the last boost is more than an hour old (DELTA_BOOST, 3,600,000
        // ms). Otherwise it jumps straight to the boost stage with percent 0.
        if (keyStorage.timeLastBoost + KeyStorage.DELTA_BOOST < System.currentTimeMillis()) {
            percent = intent.getIntExtra(EXTRA_PERCENT, 0)
            // The counter and the search start together, and neither waits for the other.
            runUpdate()
            SearchAppTask(this, packageManager).execute()
        } else {
            percent = 0
            launchBoost()
        }
    }

    private fun runUpdate() {
        Log.d(TAG, "runUpdate")
        // Cancelling any existing schedule first means repeated calls never leave two repeating
        // ticks running.
        stopUpdate()
        if (!executorService.isShutdown) {
            Log.d(TAG, "executorService.scheduleAtFixedRate")
            // This lambda runs on the executor thread, so it only posts the tick to the
            // main-thread handler.
            schedule = executorService.scheduleAtFixedRate({ handler.post(updateProgressTask) }, 100, 100, TimeUnit.MILLISECONDS)
        }
    }

    private fun stopUpdate() {
        schedule?.cancel(false)
    }

    override fun onResume() {
        super.onResume()

        YandexHelper.reportScreen("Boost Screen")
        // A ticker that already reached 100 stays stopped, so the == 100 checks still match.
        if (currentPercent < 100) runUpdate()
    }

    override fun onPause() {
        super.onPause()

        // Pausing stops the ticks, so the counter does not advance while the screen is hidden.
        stopUpdate()
    }
    override fun onDestroy() {
        super.onDestroy()

        stopUpdate()
        executorService.shutdown()
    }

    fun finishSearch(list: ArrayList<App>) {
        isSearchFinished = true

        appList.clear()
        appList.addAll(list)

        adapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.tvCount).text = appList.size.toString()

        // If the counter reached 100 before the search ended, the screen moves on here. Otherwise
        // updateProgress does so when it hits 100.
        checkCanLaunchNext()
    }

    private fun checkCanLaunchNext() {
        // Scan branch: it swaps the scanning view for the list. If no app qualified, it goes
        // straight to boosting.
        if (currentPercent == 100 && isSearchFinished && stage == BoostActivity.SEARCH) {
            findViewById<RelativeLayout>(R.id.rlScanning).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llClear).apply {
                visibility = View.VISIBLE
            }

            if (appList.isEmpty()) {
                launchBoost()
            }
        } else if (currentPercent == 100 && stage == BoostActivity.BOOST) {
            // This timestamp makes onCreate skip the scan for the next hour.
            keyStorage.timeLastBoost = System.currentTimeMillis()
            // The result is ceil(countChecked / appList.size * percent). For example, with 3 of 4
            // apps checked and percent 50, 0.75 * 50 = 37.5, which rounds up to 38. When nothing
            // is checked, the result is 0 directly.
            startActivity(FinishActivity.makeIntent(this, (if (countChecked != 0) Math.ceil(countChecked / appList.size.toDouble() * percent.toDouble()).toInt() else 0), FinishActivity.BOOST))
            finish()
        }
    }

    private fun launchBoost() {
        // Restarting from 0 at 2 per tick gives 50 ticks, about 5 seconds, to reach 100.
        stage = BoostActivity.BOOST
        currentPercent = 0
        countChecked = 0

        // Posting defers the restart until after the current updateProgress call runs stopUpdate.
        // When launchBoost is reached from checkCanLaunchNext at 100, a direct runUpdate would be
        // cancelled immediately.
        handler.post { runUpdate() }

        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Each checked app's package is passed to killBackgroundProcesses, and the count feeds the
        // result formula.
        appList.forEach {
            if (it.isChecked) {
                countChecked++
                am.killBackgroundProcesses(it.applicationInfo.packageName)
            }
        }

        findViewById<RelativeLayout>(R.id.rlScanning).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llClear).apply {
            visibility = View.GONE
        }

        findViewById<TextView>(R.id.tvStatus).apply {
            setText(R.string.boost_boosting)
        }
    }

    private fun updateProgress() {
        // The scan takes 100 ticks of 1, about 10 seconds, and the boost takes 50 ticks of 2. Both
        // start from 0, so both land exactly on 100.
        currentPercent += if (stage == BoostActivity.SEARCH) 1 else 2

        Log.d(TAG, "updateProgress " + currentPercent)
        findViewById<TextView>(R.id.tvProgress).text = "$currentPercent%"
        findViewById<SeekArc>(R.id.seekArc).apply {
            progress = currentPercent
        }

        // checkCanLaunchNext runs before stopUpdate, which relies on launchBoost posting its
        // runUpdate.
        if (currentPercent == 100) {
            checkCanLaunchNext()
            stopUpdate()
        }
    }

    companion object {
        val TAG = BoostActivity::class.java.simpleName
        const val EXTRA_PERCENT = "percent"
        const val SEARCH: Int = 1
        const val BOOST: Int = 2

        fun makeIntent(appCompatActivity: AppCompatActivity, percent: Int): Intent {
            val intent = Intent(appCompatActivity, BoostActivity::class.java)
            intent.putExtra(EXTRA_PERCENT, percent)
            return intent
        }

        /**
         * Nested in the companion, the task holds no implicit activity reference. The weak
         * references mean a destroyed activity is not kept alive and simply gets no result.
         */
        class SearchAppTask() : AsyncTask<Void, Void, ArrayList<App>>() {

            private var ignorePackage = ""
            private var pmRef: WeakReference<PackageManager>? = null
            private var activityRef: WeakReference<BoostActivity>? = null

            constructor(activity: BoostActivity, packageManager: PackageManager) : this() {

                // The app's own package is excluded from the results.
                ignorePackage = activity.packageName
                activityRef = WeakReference(activity)
                pmRef = WeakReference(packageManager)
            }

            override fun doInBackground(vararg voids: Void?): ArrayList<App> {
                val resultList: ArrayList<App> = ArrayList()

                // On API 23 and above, with the activity still alive, usage comes from
                // NetworkStatsManager. Otherwise, per-uid TrafficStatsHelper is used for every
                // app.
                val networkStatsHelper: NetworkStatsHelper? =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activityRef!!.get() != null) {
                            NetworkStatsHelper(activityRef!!.get()!!.applicationContext.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager)
                        } else {
                            null
                        }

                activityRef!!.get()?.let {
                    pmRef!!.get()?.let {
                        val intent = Intent(Intent.ACTION_MAIN, null)
                        intent.addCategory(Intent.CATEGORY_LAUNCHER)

                        // Launcher activities are queried with GET_RESOLVED_FILTER so that
                        // info.filter is filled for the home-category check below.
                        for (info in it.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)) {
                            val applicationInfo = info.activityInfo.applicationInfo

                            if (applicationInfo == null) continue

                            // Skips this app and any activity whose filter has the home category.
                            if ((ignorePackage != applicationInfo.packageName) &&
                                    (info.filter == null || !info.filter.hasCategory(Intent.CATEGORY_HOME))) {
                                val usage: Long

                                val trafficUid = applicationInfo.uid

                                if (networkStatsHelper != null) {
                                    // If the activity goes away mid-loop, the remaining apps fall
                                    // back to TrafficStatsHelper.
                                    if (activityRef?.get() != null) {
                                        networkStatsHelper.setPackageUid(trafficUid)
                                        usage = networkStatsHelper.getAllPackageBytes(activityRef?.get())
                                    } else {
                                        usage = TrafficStatsHelper.getPackageBytes(trafficUid)
                                    }
                                } else {
                                    usage = TrafficStatsHelper.getPackageBytes(trafficUid)
                                }

                                // Only apps above 100 bytes are kept, and each one starts checked.
                                if (usage > 100) {
                                    val app = App(applicationInfo.loadLabel(it).toString(), applicationInfo, true, usage)
                                    resultList.add(app)
                                }
                            }
                        }

                        // Heaviest traffic users first
                        Collections.sort(resultList) { o1, o2 -> if (o2.dataUsage < o1.dataUsage) -1 else if (o2.dataUsage == o1.dataUsage) 0 else 1 }
                    }
                }

                return resultList
            }

            /**
             * Runs on the main thread, hands the list to a still-living activity, then drops both
             * references.
             */
            override fun onPostExecute(arrayList: ArrayList<App>) {
                super.onPostExecute(arrayList)

                activityRef!!.get()?.finishSearch(arrayList)

                activityRef!!.clear()
                pmRef!!.clear()
            }

        }
    }
}
