/*
 * Shows the result screen after a speed test, a boost or a Wi-Fi scan, then an ad screen. The
 * intent's type chooses the title, images and inflated result layout, and its serializable payload
 * supplies the numbers: a NetworkSpeed for SPEEDTEST and an Int percent for BOOST. The stage field
 * drives the flow. Stage 1 shows the result scroll view, and the complete button, back arrow or
 * system back move to stage 2, which swaps in the ad scroll view. Ads load only when KeyStorage
 * reports no subscription.
 */
package com.dalsatro.freevipvpn.screen.finish

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.dalsatro.freevipvpn.ApplicationObserver
import com.dalsatro.freevipvpn.Delegate
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.model.NetworkSpeed
import com.dalsatro.freevipvpn.repository.KeyStorage
import com.dalsatro.freevipvpn.screen.speed.SpeedTestFragment
import com.dalsatro.freevipvpn.utils.MemoryUtils
import com.dalsatro.freevipvpn.utils.YandexHelper

import java.io.Serializable

import javax.inject.Inject

class FinishActivity : AppCompatActivity(), SpeedTestFragment.OnFragmentListener, View.OnClickListener {

    /**
     * Injected at the start of onCreate, before any use; reading it earlier throws because it is
     * lateinit.
     */
    @Inject
    lateinit var keyStorage: KeyStorage

    /**
     * 1 means the result screen is shown, 2 means the ad screen; onClick moves it from 1 to 2.
     */
    private var stage = 1
    /**
     * Falls back to SPEEDTEST when the intent carries no type extra.
     */
    private var type = SPEEDTEST
    private var serializable: Serializable? = null

    private var nativeAd: UnifiedNativeAd? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish)

        // Counts one scan per creation of this activity, recreations included.
        keyStorage.countScan = keyStorage.countScan + 1

        serializable = intent.getSerializableExtra(EXTRA_SERIALIZABLE)
        type = intent.getIntExtra(EXTRA_TYPE, SPEEDTEST)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
        findViewById<Button>(R.id.btnComplete).setOnClickListener(this)
        initUI()
        switchUI()
    }

    private fun initUI() {
        // A type other than the three constants matches no branch, so no result layout is
        // inflated, but ads still load.
        when (type) {
                SPEEDTEST -> {
                // SPEEDTEST needs a payload; without one the activity finishes, and the return
                // skips initAds.
                if (serializable == null) {
                    finish()
                    return
                }

                findViewById<TextView>(R.id.tvTitl).text = getString(R.string.finish_optimize)

                findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.ic_speedtest)
                findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.big_speedtest)

                // The payload must be a NetworkSpeed here, or the cast throws.
                val networkSpeed = serializable as NetworkSpeed
                layoutInflater.inflate(R.layout.layout_speedtest_finish, findViewById<RelativeLayout>(R.id.rlHead), true)

                // The speed is divided by 8 before formatting; element 0 of the result is shown as
                // the number and element 1 as its unit, e.g. 16000 passes 2000 to the helper.
                var array = MemoryUtils.getArrayReadableByteCountPerSecond(networkSpeed.downloadSpeed / 8, true)
                findViewById<TextView>(R.id.tvSpeed).text = String.format("%s %s", array[0], array[1])
                findViewById<TextView>(R.id.tvDownload).text = array[0]
                findViewById<TextView>(R.id.tvDownloadMeasure).text = array[1]

                findViewById<TextView>(R.id.tvPing).text = networkSpeed.ping.toString()

                array = MemoryUtils.getArrayReadableByteCountPerSecond(networkSpeed.uploadSpeed / 8, true)
                findViewById<TextView>(R.id.tvUpload).text = array[0]
                findViewById<TextView>(R.id.tvUploadMeasure).text = array[1]

            }

            BOOST -> {
                if (serializable == null) {
                    finish()
                    return
                }

                findViewById<TextView>(R.id.tvTitl).text =
                        getString(R.string.finish_boosted)
                findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.ic_boost_color)
                findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.big_boost)

                layoutInflater.inflate(R.layout.layout_boost_finish, findViewById<RelativeLayout>(R.id.rlHead), true)
                // BOOST expects an Int payload; another type makes this cast throw.
                val percent = serializable as Int

                // A positive percent, e.g. 15, puts "15" in both tvStatus2 and tvStatus2li and
                // shows their containers; zero or negative hides the status texts instead.
                if (percent > 0) {
                    findViewById<LinearLayout>(R.id.llStatus2li).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvStatus).text =
                            getString(R.string.finish_improved)
                    findViewById<TextView>(R.id.tvStatus2).text =
                            percent.toString()
                    findViewById<TextView>(R.id.tvStatus2li).text =
                            percent.toString()
                    findViewById<LinearLayout>(R.id.llStatus2).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.tvStatus).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.tvStatusli).visibility = View.INVISIBLE

                    findViewById<TextView>(R.id.tvStatus2li).visibility = View.INVISIBLE
                }
            }

            WIFI -> {

                // WIFI needs no payload, so a null serializable is accepted here.
                findViewById<TextView>(R.id.tvTitl).setText(R.string.finish_safety)
                findViewById<TextView>(R.id.tvStatus).setText(R.string.finish_wifi_safe)
                findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.ic_wifi)
                findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.big_wifi)
                layoutInflater.inflate(R.layout.layout_wifi_scan_finish, findViewById<RelativeLayout>(R.id.rlHead), true)
            }
        }

        val isSubscribe = keyStorage.isSubscribe
        initAds()
    }

    override fun onResume() {
        super.onResume()
        // Cleared on every resume of this screen.
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        // On returning to stage 2, the ad screen is shown and slides in again.
        if (stage == 2) showAdLayout(true)
        val str: String
        when (type) {
            SPEEDTEST -> str = "SpeedTest"
            BOOST -> str = "Boost"
            WIFI -> str = "WIFI"
            else -> str = "SpeedTest"
        }
        // The name is built with no space after "Finish", e.g. type 3 reports "FinishWIFI Screen";
        // unknown types report as SpeedTest.
        YandexHelper.reportScreen("Finish" + str + " Screen")
    }

    private fun initAds() {

        // Non-subscribers get a banner request; subscribers have the banner removed from layout
        // with GONE.
        if (!keyStorage.isSubscribe) {
            val adRequest = AdRequest.Builder().build()
            val adView = findViewById<AdView>(R.id.adView)
            adView.loadAd(adRequest)
        } else {
            val adView: AdView = findViewById(R.id.adView)
            adView.visibility = View.GONE
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the native ad only if one has been assigned.
        if (nativeAd != null) nativeAd!!.destroy()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Both controls move to stage 2 without the slide-in animation.
            R.id.btnComplete, R.id.ivBack -> {
                stage = 2
                showAdLayout(false)
            }

            // Goes through onBackPressed, so in stage 2 the activity closes, and in stage 1 it
            // acts like the back arrow.
            R.id.ivClose -> onBackPressed()
        }
    }

    // On the result screen, back switches to the ad screen instead of leaving
    override fun onBackPressed() {
        if (stage == 1) {
            // Reuses onClick through the back arrow, so the stage change lives in one place.
            findViewById<ImageView>(R.id.ivBack).performClick()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Called once from onCreate after initUI; stage 1 is the starting value.
     */
    private fun switchUI() {
        when (stage) {
            1 -> {
                keyStorage.isSubscribe
                showRocketLayout()
            }

            2 -> showAdLayout(true)
        }
    }

    /**
     * Shows the back arrow, big image and result scroll view, then slides the scroll view in.
     */
    private fun showRocketLayout() {
        findViewById<RelativeLayout>(R.id.viewColor).visibility = View.GONE
        findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivImage).visibility = View.VISIBLE

        findViewById<ScrollView>(R.id.slFinish).visibility = View.VISIBLE
        launchAnimation(findViewById<ScrollView>(R.id.slFinish))

    }

    /**
     * Hides the result views and back arrow and shows the close icon, which leaves the screen
     * through onBackPressed in stage 2.
     */
    private fun showAdLayout(isAnimate: Boolean) {
        findViewById<RelativeLayout>(R.id.viewColor).visibility = View.GONE
        findViewById<ScrollView>(R.id.slFinish).visibility = View.GONE
        findViewById<ImageView>(R.id.ivBack).visibility = View.GONE
        findViewById<ImageView>(R.id.ivClose).visibility = View.VISIBLE

        findViewById<ScrollView>(R.id.slAd).visibility = View.VISIBLE
        if (isAnimate) launchAnimation(findViewById(R.id.slAd))
    }

    private fun launchAnimation(view: View) {
        // Moves the view from one full height of itself below its spot (y delta 1f, relative to
        // self) up to its place, with no horizontal movement.
        val animation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f)
        animation.duration = 1000L
        view.startAnimation(animation)
    }

    companion object {

        private const val EXTRA_SERIALIZABLE = "serializable"
        private const val EXTRA_TYPE = "type"
        const val SPEEDTEST = 1
        const val BOOST = 2
        const val WIFI = 3

        /**
         * The payload may be null, but SPEEDTEST and BOOST then close at once; pass a NetworkSpeed
         * for SPEEDTEST and an Int for BOOST.
         */
        fun makeIntent(activity: AppCompatActivity, serializable: Serializable?, type: Int): Intent {
            val intent = Intent(activity, FinishActivity::class.java)
            intent.putExtra(FinishActivity.EXTRA_SERIALIZABLE, serializable)
            intent.putExtra(FinishActivity.EXTRA_TYPE, type)
            return intent
        }
    }
}
