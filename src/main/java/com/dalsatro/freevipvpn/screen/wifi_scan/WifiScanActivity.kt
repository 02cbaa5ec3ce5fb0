/*
 * Runs a timed Wi-Fi check screen that raises a percentage by one point per 100 ms tick and
 * advances a list of status rows as the value crosses fixed bands. A single-thread scheduler
 * produces the ticks but only posts updateProgressTask to the main-thread handler, so all view
 * work runs on the UI thread. Ticking starts in onResume and stops in onPause, on Back, on lost
 * connectivity and at completion. Reaching 100 stores the scan time and opens FinishActivity in
 * its Wi-Fi mode.
 */
package com.dalsatro.freevipvpn.screen.wifi_scan

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.triggertrap.seekarc.SeekArc
import com.dalsatro.freevipvpn.Delegate
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.repository.KeyStorage
import com.dalsatro.freevipvpn.screen.base.BaseActivity
import com.dalsatro.freevipvpn.screen.finish.FinishActivity
import com.dalsatro.freevipvpn.utils.NetworkUtils
import com.dalsatro.freevipvpn.utils.YandexHelper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class WifiScanActivity : BaseActivity() {
    @Inject
    lateinit var keyStorage: KeyStorage

    /**
     * Shut down in onDestroy. runUpdate checks isShutdown, so after shutdown it skips scheduling
     * instead of having the task rejected.
     */
    private val executorService: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var schedule: ScheduledFuture<*>? = null

    private lateinit var problemArray: Array<String>
    /**
     * Not reset on resume, so a paused scan continues from the same percentage.
     */
    private var progressPercent = 0

    private lateinit var li: LayoutInflater

    private lateinit var firstImageView: ImageView
    private lateinit var secondImageView: ImageView

    private lateinit var firstTextView: TextView
    private lateinit var secondTextView: TextView

    private lateinit var animationRotateCenter: Animation

    /**
     * Holds the last step drawn. Starting at -1 makes the first tick, which is step 0, count as a
     * change and build the initial rows.
     */
    var index = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_scan)

        animationRotateCenter = AnimationUtils.loadAnimation(this, R.anim.rotate_center);
        problemArray = resources.getStringArray(R.array.wifi_check_array)

        li = layoutInflater

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            stopUpdate()
            finish()
        }
    }

    private val updateProgressTask = Runnable {
        updateProgress()
    }

    /**
     * Created during construction on the main thread, so it uses the main looper and the posted
     * ticks run on the UI thread.
     */
    private val handler = Handler()

    private fun runUpdate() {
        // Cancels any earlier schedule first, so repeated resumes never run two tickers at once.
        stopUpdate()
        if (!executorService.isShutdown) {
            // At 100 ms per point, an uninterrupted scan takes about ten seconds to reach 100.
            schedule = executorService.scheduleAtFixedRate({
                handler.post(updateProgressTask)
            }, 100, 100, TimeUnit.MILLISECONDS)
        }
    }

    private fun checkConnection() {
        // Counts either Wi-Fi or mobile data as connected, and aborts only when both are down.
        if (!NetworkUtils.isConnectedToNetwork(this, NetworkUtils.WIFI)
                && !NetworkUtils.isConnectedToNetwork(this, NetworkUtils.MOBILE)) {
            Toast.makeText(this, R.string.main_connection_lost, Toast.LENGTH_LONG).show()
            stopUpdate()
            finish()
        }
    }


    private fun stopUpdate() {
        // cancel(false) does not interrupt a tick already running, and a task already posted to
        // the handler can still run after this.
        schedule?.cancel(false)
    }

    override fun onResume() {
        super.onResume()
        runUpdate()
        YandexHelper.reportScreen("WifiScan Screen")
    }

    override fun onPause() {
        super.onPause()
        stopUpdate()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopUpdate()
        executorService.shutdown()
    }

    private fun finishScanning() {
        stopUpdate()
        keyStorage.timeLastWifiScan = System.currentTimeMillis()
        startActivity(FinishActivity.makeIntent(this, null, FinishActivity.WIFI))
        finish()
    }

    private fun updateProgress() {
        ++progressPercent
        findViewById<TextView>(R.id.tvProgress).text = "$progressPercent%"
        findViewById<SeekArc>(R.id.seekArc).setProgress(progressPercent)
        // Maps the progress to a scan step; 100 means the scan is done
        val status: Int
        // For example, 20 maps to step 0, 21 to step 1, 61 to step 3 and 86 to step 5. Any value
        // from 100 up maps to 100.
        when (progressPercent) {
            in 0..20 -> status = 0
            in 21..40 -> status = 1
            in 41..60 -> status = 2
            in 61..70 -> status = 3
            in 71..85 -> status = 4
            in 86..99 -> status = 5
            100 -> status = 100
            else -> status = 100
        }

        // finishScanning runs before the step-change block. That block then stores 100 as the
        // index and runs a final connection check, and no row branch matches 100.
        if (status == 100) finishScanning()

        if (status != index) {
            index = status
            checkConnection()
            when (index) {
                0 -> {
                    // Step 0 builds two rows: the first, for problemArray[0], with a spinning
                    // update icon, and the second, for problemArray[1], with no image set here.
                    val firstView = li.inflate(R.layout.item_status, null, false)
                    val secondView = li.inflate(R.layout.item_status, null, false)

                    firstTextView = firstView.findViewById(R.id.tvStatus)
                    secondTextView = secondView.findViewById(R.id.tvStatus)

                    firstImageView = firstView.findViewById(R.id.ivStatus)
                    secondImageView = secondView.findViewById(R.id.ivStatus)

                    firstTextView.text = problemArray[index]
                    secondTextView.text = problemArray[index + 1]

                    firstImageView.setImageResource(R.drawable.ic_update)
                    firstImageView.startAnimation(animationRotateCenter)

                    findViewById<LinearLayout>(R.id.llStatus).addView(firstView)
                    findViewById<LinearLayout>(R.id.llStatus).addView(secondView)
                }

                1 -> {
                    // Step 1 marks the first row done with a shield and starts the spinner on the
                    // second row.
                    firstImageView.clearAnimation()
                    firstImageView.setImageResource(R.drawable.ic_shield)

                    secondImageView.setImageResource(R.drawable.ic_update)
                    secondImageView.startAnimation(animationRotateCenter)

                }

                2, 3, 4, 5 -> {
                    // With children [A, B] at step 2, this hides A. At step 3, with [A, B, C], it
                    // hides B. Only the last finished row and the new current row stay visible.
                    val v = findViewById<LinearLayout>(R.id.llStatus).getChildAt(findViewById<LinearLayout>(R.id.llStatus).childCount - 2);
                    v.visibility = View.GONE;
                    secondImageView.clearAnimation()
                    secondImageView.setImageResource(R.drawable.ic_shield)

                    val secondView = li.inflate(R.layout.item_status, null, false)

                    secondTextView = secondView.findViewById(R.id.tvStatus)

                    secondImageView = secondView.findViewById(R.id.ivStatus)

                    // Steps 2 to 5 read problemArray[2] through problemArray[5], so
                    // wifi_check_array needs at least six entries.
                    secondTextView.text = problemArray[index]
                    secondImageView.setImageResource(R.drawable.ic_update)
                    secondImageView.startAnimation(animationRotateCenter)

                    findViewById<LinearLayout>(R.id.llStatus).addView(secondView)
                }

            }
        }
    }


}
