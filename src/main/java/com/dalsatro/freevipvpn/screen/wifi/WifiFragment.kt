/*
 * Shows the Wi‑Fi networks the device can see, lets the user turn Wi‑Fi on or off and connect to a
 * network, and displays live Wi‑Fi upload and download rates. onResume registers WifiReceiver and
 * calls startWifiScan, which checks the Wi‑Fi state and location permission and then launches
 * WifiScanAsyncTask. That background loop calls scan every 5 s and posts byte-rate readings
 * through the handler, while scan and connectivity broadcasts reach WifiReceiver, which rebuilds
 * the adapter's grouped list. A tap goes through onItemClick to either the password dialog or
 * onConnectClick, and onPause clears the shared isScanning flag to end the loop and unregisters
 * the receiver.
 */
package com.dalsatro.freevipvpn.screen.wifi

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.model.WifiApModel
import com.dalsatro.freevipvpn.screen.wifi_scan.WifiConnectDialog
import com.dalsatro.freevipvpn.utils.MemoryUtils
import com.dalsatro.freevipvpn.utils.NetworkUtils
import com.dalsatro.freevipvpn.utils.YandexHelper
import com.dalsatro.freevipvpn.utils.traffic.TrafficStatsHelper


import java.lang.ref.WeakReference

/**
 * Receives taps from WifiAdapter through onItemClick; the host activity must implement
 * OnFragmentListener, which onAttach enforces.
 */
class WifiFragment : Fragment(), WifiAdapter.OnItemClick {

    private var wm: WifiManager? = null
    private var wifiReceiver: WifiReceiver? = null
    /**
     * Built with the looper of the thread that creates the fragment, normally the main thread, so
     * posts from the scan task run where views may be touched.
     */
    private val handler = Handler()
    private var adapter = WifiAdapter(arrayListOf(), this)
    private var listener: OnFragmentListener? = null
    /**
     * Filled once in onCreate and reused for every registration in onResume.
     */
    val intentFilter = IntentFilter()
    /**
     * Set when startWifiScan had to ask the host for location permission; onResume reads it on
     * later returns to the screen.
     */
    private var isRequestPermissionLaunch = false

    /**
     * Matched as substrings of ScanResult.capabilities by getScanResultSecurity; any hit marks a
     * network as protected.
     */
    val securityModes = arrayOf("WEP", "WPA", "WPA2", "WPA_EAP", "IEEE8021X")

    companion object {
        const val ENABLE = 0
        const val DISABLE = 1
        const val EMPTY = -1

        // Lives in the companion, so one flag is shared by every fragment instance and every
        // running task; clearing it ends each loop at its next check.
        var isScanning = false

        // Holds the fragment weakly, so a collected fragment ends the loop through the break
        // instead of being kept alive by the background thread.
        class WifiScanAsyncTask() : AsyncTask<Void, Void, Void>() {
            private var fragmentRef: WeakReference<WifiFragment>? = null
            var lastTimeReading: Long = 0
            var lastTimeScan: Long = 0
            var previousUpStream: Long = 0
            var previousDownStream: Long = 0

            constructor(fragment: WifiFragment) : this() {
                fragmentRef = WeakReference(fragment)
            }

            /**
             * Loops about once a second until isScanning is cleared or the fragment is gone,
             * triggering scans and measuring Wi‑Fi traffic.
             */
            override fun doInBackground(vararg params: Void?): Void? {
                while (isScanning) {
                    if (fragmentRef!!.get() != null) {
                        val currentTimeReading = System.currentTimeMillis()
                        // Scans on the first pass and then every 5 s.
                        if (lastTimeScan + 5000 < currentTimeReading) {
                            fragmentRef!!.get()?.scan()
                            lastTimeScan = currentTimeReading
                        }
                        val upStream = TrafficStatsHelper.getAllTxBytesWifi()
                        val downStream = TrafficStatsHelper.getAllRxBytesWifi()
                        // Differences between successive totals over one loop pass, about a second
                        // of sleep plus work; e.g. totals of 10,000 then 12,500 transmitted bytes
                        // give 2,500.
                        val uploadBytesPerSec = upStream - previousUpStream
                        val downloadBytesPerSec = downStream - previousDownStream
                        // On the first pass the previous totals are still 0, so the difference
                        // would be the whole counter; this skips showing it and only stores the
                        // baseline.
                        if (lastTimeReading > 0) {
                            fragmentRef!!.get()
                                ?.updateDownloadAndUpload(downloadBytesPerSec, uploadBytesPerSec)
                        }
                        lastTimeReading = currentTimeReading
                        previousUpStream = upStream
                        previousDownStream = downStream
                        try {
                            // The pause sets the reading interval and how quickly a cleared
                            // isScanning is noticed.
                            Thread.sleep(1000)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    } else
                        break
                }
                return null
            }
        }
    }

    /**
     * SSID of the last network tapped in onConnectClick; the receiver shows it in a toast when a
     * supplicant state change carries an error.
     */
    var connectedSSID = ""

    /**
     * Each getter looks the view up again on every access and throws through requireView when the
     * fragment has no view.
     */
    private val tvCurrent get() = requireView().findViewById<TextView>(R.id.tvCurrent)
    private val tvEmpty get() = requireView().findViewById<TextView>(R.id.tvEmpty)
    private val tvDownload get() = requireView().findViewById<TextView>(R.id.tvDownload)
    private val tvUpload get() = requireView().findViewById<TextView>(R.id.tvUpload)
    private val recyclerView get() = requireView().findViewById<RecyclerView>(R.id.recyclerView)
    private val btnEnable get() = requireView().findViewById<View>(R.id.btnEnable)
    private val btnDisable get() = requireView().findViewById<View>(R.id.btnDisable)
    private val llEnable get() = requireView().findViewById<LinearLayout>(R.id.llEnable)
    private val llDisable get() = requireView().findViewById<LinearLayout>(R.id.llDisable)
    private val ivStatus get() = requireView().findViewById<ImageView>(R.id.ivStatus)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wm = context!!.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        wifiReceiver = WifiReceiver()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
    }

    /**
     * Inner class so it can read wm, adapter and the views; onReceive of a receiver registered
     * this way runs on the main thread.
     */
    inner class WifiReceiver : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // A supplicant state change only matters here when it carries an error; every other
            // registered action rebuilds the list.
            if (intent.action == WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) {
                if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
                    showError(connectedSSID)
                }
            } else {
                val configs = wm!!.configuredNetworks
                // Local name, so the connectedSSID field set by onConnectClick stays as it was;
                // this value only feeds the header text and the adapter.
                var connectedSSID = ""

                if (wm!!.isWifiEnabled
                    && NetworkUtils.isConnectedToNetwork(c, NetworkUtils.WIFI)
                ) {
                    val info = wm!!.connectionInfo
                    connectedSSID = if (info.ssid != null) {
                        info.ssid.replace("\"", "")
                    } else {
                        ""
                    }
                    tvCurrent.text = connectedSSID
                }
                // Passes an empty first argument and the connected SSID, the reverse of the call
                // in onConnectClick; when not connected, both are empty.
                adapter.setSSID("", connectedSSID)

                val scanResults = wm!!.scanResults
                val needPassModels = arrayListOf<WifiApModel>()
                val availableModels = arrayListOf<WifiApModel>()
                // Each scan result picks up the key of a saved configuration whose SSID matches
                // once quotes are stripped; when several match, the last one with a key wins.
                for (result in scanResults) {
                    var pass = ""
                    for (config in configs) {
                        if (config.SSID.replace("\"", "") == result.SSID) {
                            if (config.preSharedKey != null) {
                                pass = config.preSharedKey
                            }
                        }
                    }
                    val wifiApModel = WifiApModel(
                        result.SSID,
                        result.level,
                        pass,
                        getScanResultSecurity(result)
                    )
                    Log.e("123", result.capabilities)
                    // A protected network with no saved key goes to the password group; open
                    // networks and those with a saved key go to the available group.
                    if (TextUtils.isEmpty(pass) && wifiApModel.isProtect) {
                        needPassModels.add(wifiApModel)
                    } else {
                        availableModels.add(wifiApModel)
                    }
                }
                // The list mixes String section headers with WifiApModel rows; a header is added
                // only when its group has entries, and rows sort by level, so -40 dBm comes before
                // -70 dBm.
                val itemModels = arrayListOf<Any>()
                if (availableModels.isNotEmpty()) {
                    itemModels.add(getString(R.string.wifi_available))
                    itemModels.addAll(availableModels.sortedByDescending { it.signal })
                }
                if (needPassModels.isNotEmpty()) {
                    itemModels.add(getString(R.string.wifi_need_pass))
                    itemModels.addAll(needPassModels.sortedByDescending { it.signal })
                }

                // With no networks at all, the empty text replaces the list and the adapter keeps
                // its previous data.
                if (itemModels.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    adapter.dataSetChanged(itemModels)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wifi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(context!!)
        recyclerView.adapter = adapter

        btnEnable.setOnClickListener {
            // Up to Android 9 the app switches Wi‑Fi on itself and forces the scan start, since
            // isWifiEnabled may not yet read true; later versions do not let apps switch it, so
            // the system Wi‑Fi settings open instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                wm!!.isWifiEnabled = true

                startWifiScan(true)
            } else {
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            }
        }
        // Clearing isScanning ends the background loop after its current pause.
        btnDisable.setOnClickListener {
            wm!!.isWifiEnabled = false
            stopWifiScan()

            setUIenable(false)
        }
    }

    override fun onPause() {
        super.onPause()
        stopWifiScan()
        try {
            // Registration only happens in onResume; an exception from unregistering, such as for
            // a receiver not registered, is ignored.
            activity!!.unregisterReceiver(wifiReceiver)
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("Wifi Screen")
        // Registered before startWifiScan so the first scan results broadcast is received.
        activity!!.registerReceiver(wifiReceiver, intentFilter)

        // After a permission request was launched, returning here still without coarse location
        // turns Wi‑Fi on before startWifiScan runs.
        if (isRequestPermissionLaunch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                wm!!.isWifiEnabled = true
            }
        }

        startWifiScan()
    }

    fun scan() {
        wm!!.startScan()
    }

    fun stopWifiScan() {
        isScanning = false
    }

    fun startWifiScan(force: Boolean = false) {
        // Wi‑Fi off and no force means only the disabled layout is shown and nothing is scanned.
        if (!wm!!.isWifiEnabled && !force) {
            setUIenable(false)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(
                        context!!,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // Returns without starting the loop; the next onResume calls startWifiScan
                    // again.
                    isRequestPermissionLaunch = true
                    listener!!.checkPermissionLocation()


                    return
                }
            }
            setUIenable(true)
            isScanning = true
            // Each call starts a new task; isScanning must be set before execute, or the loop
            // would exit at once.
            WifiScanAsyncTask(this).execute()
        }
    }

    private fun openSettings() {
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val compName = ComponentName(
            "com.android.settings",
            "com.android.settings.TetherSettings"
        )
        intent.component = compName
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Switches between the two layouts and the green or gray status dot.
     */
    private fun setUIenable(isEnable: Boolean) {
        if (isEnable) {
            llEnable.visibility = View.VISIBLE
            llDisable.visibility = View.GONE

            ivStatus.setBackgroundResource(R.drawable.circle_green)
        } else {
            llEnable.visibility = View.GONE
            llDisable.visibility = View.VISIBLE

            ivStatus.setBackgroundResource(R.drawable.circle_gray)
        }
    }

    fun onConnectClick(ssid: String, pass: String = "") {
        adapter.setSSID(ssid, "")
        val wifiConfig = WifiConfiguration()
        // WifiConfiguration takes the SSID and passphrase inside double quotes, e.g. MyNet becomes
        // "MyNet", which is also the form compared against saved networks below.
        wifiConfig.SSID = String.format("\"%s\"", ssid)
        if (!TextUtils.isEmpty(pass)) {
            wifiConfig.preSharedKey = String.format("\"%s\"", pass)
        }

        // enableNetwork with true disables the other saved networks, so the device moves to this
        // one when it reconnects.
        // A network saved with a key, tapped without a new password, is enabled as saved.
        val saved = if (pass.isEmpty()) wm!!.configuredNetworks.lastOrNull { it.SSID == wifiConfig.SSID && it.preSharedKey != null } else null
        // Adds the new configuration only when no saved one was reused, so tapping a saved network
        // does not create another entry.
        val netId = saved?.networkId ?: wm!!.addNetwork(wifiConfig)
        wm!!.disconnect()
        wm!!.enableNetwork(netId, true)
        wm!!.reconnect()

        // Remembered so a later supplicant error toast names this network.
        this.connectedSSID = ssid
    }

    /**
     * A protected network with no saved key asks for a password first. Any other network connects
     * without a new key: an open one as it is, a saved one with its saved key.
     */
    override fun onItemClick(wifiApModel: WifiApModel) {
        if (wifiApModel.isProtect
            && wifiApModel.pass.isEmpty()
        ) {
            WifiConnectDialog.newInstance(wifiApModel.ssid)
                .show(childFragmentManager, WifiConnectDialog.TAG)
        } else {
            onConnectClick(wifiApModel.ssid)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails at attach when the host lacks the callback that startWifiScan uses for the
        // permission request.
        if (context !is OnFragmentListener) {
            throw RuntimeException(context.toString() + " must implement OnFragmentListener")
        }
        listener = context
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    private fun showError(message: String) {
        Toast.makeText(context!!, message, Toast.LENGTH_LONG).show()
    }

    interface OnFragmentListener {

        fun checkPermissionLocation()
    }

    private fun updateDownloadAndUpload(download: Long, upload: Long) {

        // Called from the background task, so the view updates are posted; the first two entries
        // of the helper's array are joined with a space for each label.
        handler.post {
            var stringArray = MemoryUtils.getArrayReadableByteCountPerSecond(download, true)
            tvDownload.text = "%s %s".format(stringArray[0], stringArray[1])
            stringArray = MemoryUtils.getArrayReadableByteCountPerSecond(upload, true)
            tvUpload.text = "%s %s".format(stringArray[0], stringArray[1])
        }
    }

    fun getScanResultSecurity(scanResult: ScanResult): Boolean {
        val cap = scanResult.capabilities

        // Any match returns true, so the order of the loop does not change the result;
        // "[WPA2-PSK-CCMP][ESS]" gives true, "[ESS]" gives false.
        for (i in securityModes.size - 1 downTo 0) {
            if (cap.contains(securityModes[i])) {
                return true
            }
        }

        return false
    }

}
