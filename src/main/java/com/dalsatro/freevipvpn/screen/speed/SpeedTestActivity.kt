/*
 * Runs a two-phase network speed test, download then upload, and shows the live rate on a gauge
 * before handing the results to the finish screen. onCreate starts a download SpeedTestTask, whose
 * socket listener feeds reports back through AsyncTask progress to updateProgress. On completion
 * it calls complete, which records the rate and starts the upload task. When the upload completes,
 * the collected NetworkSpeed goes to FinishActivity, deferred until the activity is resumed if it
 * is paused at that moment. A socket error shows a message and closes the screen.
 */
package com.dalsatro.freevipvpn.screen.speed

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.triggertrap.seekarc.SeekArc
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.model.NetworkSpeed
import com.dalsatro.freevipvpn.screen.base.BaseActivity
import com.dalsatro.freevipvpn.screen.finish.FinishActivity
import com.dalsatro.freevipvpn.utils.MemoryUtils
import com.dalsatro.freevipvpn.utils.NetworkUtils
import com.dalsatro.freevipvpn.utils.YandexHelper

import fr.bmartel.speedtest.SpeedTestReport
import fr.bmartel.speedtest.SpeedTestSocket
import fr.bmartel.speedtest.inter.ISpeedTestListener
import fr.bmartel.speedtest.model.SpeedTestError
import fr.bmartel.speedtest.utils.SpeedTestUtils

import java.lang.ref.WeakReference
import java.net.URL

class SpeedTestActivity : BaseActivity() {

    /**
     * Created on the main thread with the activity, so posts run on the main looper; socket
     * callbacks arrive on other threads and post their view and flag work here.
     */
    private val handler: Handler = Handler()
    /**
     * Set when the upload finishes while the activity is paused, so the next onResume starts the
     * finish screen instead.
     */
    private var isNeedlaunchNext: Boolean = false
    private var isResumed: Boolean = false
    /**
     * Filled in order: ping during the download task, then the download rate, then the upload
     * rate, both rates taken from the report's transferRateBit.
     */
    private val networkSpeed: NetworkSpeed = NetworkSpeed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speedtest)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        // Setting a click listener makes this view clickable, so taps on it are consumed here
        // instead of reaching views beneath.
        findViewById<View>(R.id.viewEmpty).setOnClickListener {
        }
        SpeedTestTask(this, true).execute()
        if (NetworkUtils.isConnectedToNetwork(this, NetworkUtils.WIFI)) {
            findViewById<TextView>(R.id.tvNetwork).text = NetworkUtils.getWifiName(this)
        } else if (NetworkUtils.isConnectedToNetwork(this, NetworkUtils.MOBILE)) {
            findViewById<TextView>(R.id.tvNetwork).text = NetworkUtils.getNetworkName(this)
        }
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("SpeedTest Screen")
        isResumed = true
        if (isNeedlaunchNext) {
            isNeedlaunchNext = false
            launchNext()
        }
    }

    override fun onPause() {
        super.onPause()
        isResumed = false
    }

    /**
     * Runs one phase of the test; isDownload picks the phase and is passed back with every report
     * so the activity knows which labels to fill. The activity is held weakly, so callbacks that
     * arrive after it is gone are dropped.
     */
    class SpeedTestTask() : AsyncTask<Void, SpeedTestReport, String>() {
        private var activityRef: WeakReference<SpeedTestActivity>? = null
        private var isDownload: Boolean = true

        constructor(activity: SpeedTestActivity, isDownload: Boolean) : this() {
            activityRef = WeakReference(activity)
            this.isDownload = isDownload
        }

        override fun onProgressUpdate(vararg values: SpeedTestReport?) {
            super.onProgressUpdate(*values)
            val activity = activityRef?.get()
            if (activity != null) {
                // Only the newest report is shown when several arrive in one call.
                val report = values[values.size - 1]
                if (report != null) {
                    activity.updateProgress(isDownload, report)
                }
            }
        }

        /**
         * Returns right after starting the transfer; results arrive later through the listener, so
         * the task's own result is always null.
         */
        override fun doInBackground(vararg params: Void?): String? {


            val speedTestSocket = SpeedTestSocket()

            speedTestSocket.addSpeedTestListener(object : ISpeedTestListener {
                override fun onCompletion(report: SpeedTestReport) {
                    val activity = activityRef?.get()
                    activity?.complete(isDownload, report)
                }

                override fun onError(speedTestError: SpeedTestError, errorMessage: String) {
                    val activity = activityRef?.get()
                    activity?.showError()
                }

                override fun onProgress(percent: Float, report: SpeedTestReport) {
                    // publishProgress hands the report to onProgressUpdate, which AsyncTask runs
                    // on the main thread.
                    publishProgress(report)
                }
            })

            if (isDownload) {
                val url = URL("http://speedtest.tele2.net:80/");
                // The ping runs here on the background thread before the download starts, and its
                // result is stored directly.
                activityRef?.get()?.updatePing(NetworkUtils.ping(url))
                // Uses the library's fixed-duration download, with 7000 and 100 as the duration
                // and report interval in milliseconds.
                speedTestSocket.startFixedDownload("ftp://speedtest.tele2.net/100MB.zip", 7000, 100);
            } else {
                val baseFileName = SpeedTestUtils.generateFileName()
                // Sends 1000000 bytes to a freshly generated file name, with the same 7000 and 100
                // timing as the download.
                speedTestSocket.startFixedUpload("ftp://speedtest.tele2.net/upload/$baseFileName.txt", 1000000, 7000, 100)
                speedTestSocket.setUploadSetupTime(7000)
            }

            return null
        }
    }


    /**
     * Does its view work inside a handler post because it is called from the socket listener as
     * well as from progress updates. A zero rate changes nothing, so the gauge keeps its last
     * value.
     */
    private fun updateProgress(isDownload: Boolean, speedTestReport: SpeedTestReport) {
        handler.post {
            val rate = speedTestReport.transferRateBit.toLong()
            if (rate != 0L) {
                // The rate is in bits per second; shown in bytes per second, as the result screen does.
                val info = MemoryUtils.getArrayReadableByteCountPerSecond(rate / 8, true)
                findViewById<TextView>(R.id.tvSpeed).setText(info[0])
                findViewById<TextView>(R.id.tvMeasure).setText(info[1])
                if (isDownload) {
                    findViewById<TextView>(R.id.tvDownloadSpeed).setText(info[0])
                    findViewById<TextView>(R.id.tvDownloadMeasure).setText(info[1])

                } else {
                    findViewById<TextView>(R.id.tvUploadSpeed).setText(info[0])
                    findViewById<TextView>(R.id.tvUploadMeasure).setText(info[1])

                }

                // The gauge is nonlinear. Each percent of fullScaleRate adds 3.33 steps up to 10,
                // then 1.66 up to 30, 0.83 up to 50 and 0.33 beyond, with each segment truncated
                // separately. Each `percent -=` resets percent to that segment's lower bound.
                // Example: a rate of 20971520 gives percent 20, so 16 from the 10–30 segment plus
                // 33 from the first 10, progress 49. A rate equal to fullScaleRate reaches 98.
                val fullScaleRate: Float = 104857600f
                var progress: Int = 0
                var percent = (rate.toDouble() / fullScaleRate.toDouble()) * 100
                if (percent > 50) {
                    progress += (0.33 * (percent - 50)).toInt()
                    percent -= (percent-50)
                }
                if (percent > 30) {
                    progress += (0.83 * (percent - 30)).toInt()
                    percent -= (percent-30)
                }
                if (percent > 10) {
                    progress += (1.66 * (percent - 10)).toInt()
                    percent -= (percent-10)
                }
                progress += (3.33 * percent).toInt()
                // Only rates well above fullScaleRate reach this clamp.
                if (progress > 100) {
                    progress = 100
                }
                findViewById<SeekArc>(R.id.seekArc).setProgress(progress);
                // Maps progress 0..100 to -111..159 degrees, a 270 degree sweep.
                findViewById<ImageView>(R.id.ivArrow).setRotation(-111f + (progress * 2.7f));
            }
        }
    }

    /**
     * Called from the task's background thread; it only logs and stores the value and touches no
     * views.
     */
    private fun updatePing(ping: Long) {

        Log.e("ping", ping.toString())
        this.networkSpeed.ping = ping
    }

    /**
     * Called from the socket listener, off the main thread. The download result immediately chains
     * the upload task, so the phases run one after another; the upload result ends the test.
     */
    private fun complete(isDownload: Boolean, speedTestReport: SpeedTestReport) {
        updateProgress(isDownload, speedTestReport)
        if (isDownload) {
            this.networkSpeed.downloadSpeed = speedTestReport.transferRateBit.toLong()
            SpeedTestTask(this@SpeedTestActivity, false).execute()
        } else {
            this.networkSpeed.uploadSpeed = speedTestReport.transferRateBit.toLong()
            // Decided on the main thread, where onResume reads the same flags.
            handler.post {
                if (isResumed) {
                    launchNext()
                } else {
                    isNeedlaunchNext = true
                }
            }
        }
    }

    private fun launchNext() {
        // Hands over the collected ping and rates, then closes this screen so it is not left under
        // the finish screen.
        startActivity(FinishActivity.makeIntent(this, networkSpeed, FinishActivity.SPEEDTEST))
        finish()
    }


    /**
     * Posted to the main thread because it shows a toast. The message depends on whether any
     * connection remains, and the screen closes either way.
     */
    private fun showError() {
        handler.post {
            if (!NetworkUtils.isConnect(this)) {
                Toast.makeText(this, R.string.main_connection_lost, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, R.string.main_error, Toast.LENGTH_LONG).show()
            }
            finish()
        }
    }

}
