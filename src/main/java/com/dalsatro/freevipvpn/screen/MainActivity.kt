/*
 * Hosts seven tool pages in a ViewPager with a scrolling TabLayout. It opens on the page passed in
 * the "type" extra, or on speed test by default. It listens for every page and dialog: it forwards
 * a Wi-Fi connect request to the page at position 5, found by its pager tag, opens the store for
 * rating, and requests usage-access, write-settings and coarse-location permissions. Flags carry
 * state across lifecycle steps: onRequestAccessPermissionClick sets isAccessUsagePermissionLaunch
 * so that the next onResume can open the boost screen, and onResume shows the rate dialog once the
 * scan count equals one.
 */
package com.dalsatro.freevipvpn.screen

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.applovin.sdk.AppLovinSdk
import com.google.android.material.tabs.TabLayout
import com.dalsatro.freevipvpn.Delegate
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.repository.KeyStorage
import com.dalsatro.freevipvpn.screen.base.BaseActivity
import com.dalsatro.freevipvpn.screen.boost.BoostActivity
import com.dalsatro.freevipvpn.screen.boost.BoostFragment
import com.dalsatro.freevipvpn.screen.hotspot.HotspotFragment
import com.dalsatro.freevipvpn.screen.rate.RateDialog
import com.dalsatro.freevipvpn.screen.settings.SettingsFragment
import com.dalsatro.freevipvpn.screen.signal.SignalFragment
import com.dalsatro.freevipvpn.screen.speed.SpeedTestFragment
import com.dalsatro.freevipvpn.screen.subscribe.SubscribeActivity
import com.dalsatro.freevipvpn.screen.wifi.WifiFragment
import com.dalsatro.freevipvpn.screen.wifi_scan.WifiConnectDialog
import com.dalsatro.freevipvpn.screen.wifi_scan.WifiScanFragment
import com.dalsatro.freevipvpn.utils.SystemUtils
import java.util.Random
import javax.inject.Inject

class MainActivity : BaseActivity(),
    SpeedTestFragment.OnFragmentListener,
    WifiScanFragment.OnFragmentListener,
    SettingsFragment.OnFragmentListener,
    BoostFragment.OnFragmentListener,
    HotspotFragment.OnFragmentListener,
    WifiFragment.OnFragmentListener,
    WifiConnectDialog.OnDialogListener,
    SignalFragment.OnFragmentListener,
    RateDialog.OnDialogListener {

    companion object {
        private const val EXTRA_TYPE = "type"
        const val SPEEDTEST = 0

        /**
         * RESULT_ACTION_USAGE_ACCESS_SETTINGS, 69 and 70 are request codes; keeping them distinct
         * lets onActivityResult tell the returning screens apart.
         */
        private val RESULT_ACTION_USAGE_ACCESS_SETTINGS = 1
        val MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION: Int = 69
        val MY_PERMISSIONS_MANAGE_WRITE_SETTINGS: Int = 70
    }

    /**
     * Set by the component's inject call at the start of onCreate, so it must not be read before
     * that call.
     */
    @Inject
    lateinit var keyStorage: KeyStorage

    private var tabWidth: Int = 0
    private var currentPage: Int = 0
    private var isAccessUsagePermissionLaunch = false

    /**
     * True only while the activity is between onResume and onPause.
     */
    private var canShowDialog = false

    /**
     * Records whether the write-settings and location permissions are granted, so that a grant of
     * one in onActivityResult can go on to request the other when it is still missing.
     */
    private var mSettingPermission: Boolean = true
    private var mLocationPermission: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // nextInt(19) returns 0 to 18, so the stored percent lies between 1 and 19.
        BoostFragment.percent = Random().nextInt(19) + 1
        AppLovinSdk.initializeSdk(this)
        currentPage = intent.getIntExtra(EXTRA_TYPE, SPEEDTEST)

        val pager = findViewById<ViewPager>(R.id.viewPager)
        val adapter = MyPagerAdapter(supportFragmentManager)
        pager.adapter = adapter
        // setupWithViewPager creates one tab per adapter page, so changeTab can later find all
        // seven tabs with getTabAt.
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(pager)


        val li = layoutInflater
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // Each tab is a quarter of the screen, so four fit and the seven tabs scroll; for example,
        // 1080 px gives 270 px tabs.
        tabWidth = metrics.widthPixels / 4

        // With 270 px tabs, the left arrow appears once the strip scrolls past 270 px. The right
        // arrow hides when scrollX reaches half the strip width minus 50 px.
        findViewById<TabLayout>(R.id.tabs).viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                val scrollX = findViewById<TabLayout>(R.id.tabs).scrollX

                if (scrollX > tabWidth) {
                    findViewById<ImageView>(R.id.ivLeft).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.ivLeft).visibility = View.INVISIBLE
                }

                if (scrollX >= findViewById<TabLayout>(R.id.tabs).width / 2 - 50) {
                    findViewById<ImageView>(R.id.ivRight).visibility = View.INVISIBLE
                } else {
                    findViewById<ImageView>(R.id.ivRight).visibility = View.VISIBLE
                }
            }

        })

        // Must run after setupWithViewPager and after tabWidth is set, because changeTab reads
        // existing tabs with !! and sizes each one by tabWidth.
        changeTab(li, 0, R.string.main_speedtest, R.drawable.speedtest)
        changeTab(li, 1, R.string.main_boost, R.drawable.boost)
        changeTab(li, 2, R.string.main_wifi, R.drawable.wifi_scan)
        changeTab(li, 3, R.string.main_signal, R.drawable.signal)
        changeTab(li, 4, R.string.main_hotspot, R.drawable.hotspot)
        changeTab(li, 5, R.string.main_networks, R.drawable.ic_wifi_4)
        changeTab(li, 6, R.string.main_settings, R.drawable.settings)

        // Selecting the page after the tabs are styled keeps the custom views in place for the
        // starting tab.
        pager.currentItem = currentPage

        findViewById<ImageView>(R.id.ivNoAd).setOnClickListener {
            startActivity(SubscribeActivity.makeIntent(this, false))
        }
    }

    override fun onResume() {
        super.onResume()
        // Nothing here sets the no-ad button back to visible, so once a subscription is seen the
        // button stays gone for the life of this activity.
        if (keyStorage.isSubscribe) {
            findViewById<ImageView>(R.id.ivNoAd).visibility = View.GONE
        }
        canShowDialog = true
        // The flag is cleared first, so a return from usage-access settings opens the boost screen
        // at most once, and only when both SystemUtils checks pass.
        if (isAccessUsagePermissionLaunch) {
            isAccessUsagePermissionLaunch = false
            if (SystemUtils.isStatAccessPermissionSet(this) && SystemUtils.isHasOption(this)) {
                startActivity(BoostActivity.makeIntent(this, BoostFragment.percent))
            }
        }
        showRateDialog()
    }

    private fun showRateDialog() {
        // Only a count of exactly 1 shows the dialog, and writing 2 stops it from showing again;
        // counts of 0 or 3 do nothing.
        if (keyStorage.countScan == 1) {
            keyStorage.countScan = 2
            val rateDialog = RateDialog()
            rateDialog.show(supportFragmentManager, RateDialog.TAG)
        }
    }

    override fun onPause() {
        super.onPause()
        canShowDialog = false
    }

    private fun changeTab(li: LayoutInflater, position: Int, titleRes: Int, iconRes : Int) {
        val tab = findViewById<TabLayout>(R.id.tabs).getTabAt(position)!!
        // Inflating with a null parent drops the root's XML layout params, so the next line sets a
        // tabWidth-wide size directly.
        val textView = li.inflate(R.layout.custom_tab, null, false)
        textView.setLayoutParams(ViewGroup.LayoutParams(tabWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
        tab.customView = textView
        tab.text = getString(titleRes)
        tab.setIcon(iconRes)
    }

    /**
     * Stamps BaseActivity.lastReopenLaunchTime before leaving for the settings screen. The flag
     * set afterwards is read in onResume when the user comes back.
     */
    override fun onRequestAccessPermissionClick() {
        BaseActivity.lastReopenLaunchTime = System.currentTimeMillis()
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        startActivityForResult(intent, RESULT_ACTION_USAGE_ACCESS_SETTINGS)
        isAccessUsagePermissionLaunch = true
    }

    /**
     * Only the visible page is resumed; the other pages are held at most started. Each page is
     * tagged "android:switcher:<pager id>:<position>", which getFragmentTag rebuilds.
     */
    class MyPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return 7
        }

        override fun getItem(position: Int): Fragment {
            // Every position from 6 up yields SettingsFragment.
            when (position) {
                0 -> return SpeedTestFragment()
                1 -> return BoostFragment()
                2 -> return WifiScanFragment()
                3 -> return SignalFragment()
                4 -> return HotspotFragment()
                5 -> return WifiFragment()
                else -> return SettingsFragment()
            }
        }
    }
    override fun checkPermissionLocation() {
        locationsPermission()
    }

    /**
     * Runs both checks at once, so the write-settings screen and the location request may be
     * started together.
     */
    override fun checkPermission() {
        settingPermission()
        locationsPermission()
    }

    private fun settingPermission() {
        mSettingPermission = true
        // Below API 23 write access is not checked, so mSettingPermission stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(applicationContext)) {
                mSettingPermission = false
                BaseActivity.lastReopenLaunchTime = System.currentTimeMillis()
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + packageName))
                startActivityForResult(intent, MY_PERMISSIONS_MANAGE_WRITE_SETTINGS)
            }
        }
    }

    private fun locationsPermission() {
        mLocationPermission = true
        // When the permission is missing and a rationale should be shown, nothing is requested and
        // mLocationPermission simply stays false.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            mLocationPermission = false
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION)
            }
        }
    }

    /**
     * A successful result for either request code marks that permission granted and then requests
     * the other one if its flag is still false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == MY_PERMISSIONS_MANAGE_WRITE_SETTINGS) {
            if (resultCode == RESULT_OK) {
                mSettingPermission = true
                if (!mLocationPermission) {
                    locationsPermission()
                }
            }
        }
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                mLocationPermission = true
                if (!mSettingPermission) {
                    settingPermission()
                }
            }
        }
    }

    /**
     * When the page at this position has not been created, a lookup with this tag finds no
     * fragment.
     */
    fun getFragmentTag(position: Int) : String {
        return "android:switcher:${findViewById<ViewPager>(R.id.viewPager).id}:$position"
    }

    override fun onConnectClick(ssid: String, pass: String) {
        // If the Wi-Fi page has not been created yet, findFragmentByTag yields null and the
        // connect request is dropped.
        val fragment = supportFragmentManager.findFragmentByTag(getFragmentTag(5)) ?: return
        if (fragment is WifiFragment) {
            fragment.onConnectClick(ssid, pass)
        }
    }

    override fun onRateClick() {
        val appPackageName = packageName // getPackageName() from Context or Activity object
        // Tries the market: scheme first. If no app handles it, ActivityNotFoundException falls
        // back to the Play Store web page.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }
}
