/*
 * Displays the device's current signal strength, gated by location permission, and offers a boost
 * action. On resume, updateUI checks coarse location permission on Android M and later. Without
 * it, the screen shows a prompt and the enable button. With it, updateUI sets the shared
 * isScanning flag and starts WifiScanAsyncTask, which calls update about once per second; update
 * posts to the handler to read Wi-Fi RSSI, or a cellular reading when Wi-Fi is off, and maps it to
 * a status string. onPause clears the flag, which ends the loop, and the host activity must
 * implement OnFragmentListener to receive the enable and access-permission clicks.
 */
package com.dalsatro.freevipvpn.screen.signal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.screen.boost.BoostActivity
import com.dalsatro.freevipvpn.screen.common.Common
import com.dalsatro.freevipvpn.utils.NetworkUtils
import com.dalsatro.freevipvpn.utils.SystemUtils
import com.dalsatro.freevipvpn.utils.YandexHelper

import java.lang.ref.WeakReference

class SignalFragment : Fragment() {

    private var isRequestPermissionLaunch: Boolean = false

    private var listener: OnFragmentListener? = null

    private var wm: WifiManager? = null
    /**
     * update() posts all of its view work through this handler, so the background loop never
     * touches views itself.
     */
    private val handler = Handler()
    private var telephonyManager: TelephonyManager? = null

    companion object {

        /**
         * This flag lives in the companion, so it is shared by every instance of this fragment and
         * by the polling task; stopScan clears it and updateUI sets it.
         */
        var isScanning: Boolean = false

        // Polls the fragment's signal readout once per second while scanning is on
        class WifiScanAsyncTask : AsyncTask<Void, Void, Void> {

            /**
             * The weak reference keeps the task from holding the fragment alive, and the loop also
             * ends once the fragment is collected.
             */
            private var fragmentRef: WeakReference<SignalFragment>? = null

            constructor() : super()

            constructor(fragment: SignalFragment) : this() {
                fragmentRef = WeakReference(fragment)
            }

            override fun doInBackground(vararg params: Void?): Void? {
                // This condition is checked only between sleeps, so after isScanning is cleared
                // the loop can still run for up to about one more second.
                while (isScanning && fragmentRef!!.get() != null) {
                    fragmentRef!!.get()!!.update()
                    try {
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
                return null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The WifiManager is obtained from the application context rather than from the fragment's
        // context.
        wm = context!!.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        telephonyManager = context!!.getSystemService(Context.TELEPHONY_SERVICE)
                as TelephonyManager?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_signal, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btnEnable).setOnClickListener {
            listener!!.checkPermissionLocation()
        }
        // NOTE: boost button click
        requireView().findViewById<Button>(R.id.btnBoost).setOnClickListener {
            // On M and later, if usage stats access is not set and SystemUtils.isHasOption is
            // true, the host is asked to request access and boost is not started; in every other
            // case the code falls through to start BoostActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !SystemUtils.isStatAccessPermissionSet(context!!)
            ) {

                if (SystemUtils.isHasOption(context!!)) {
                    listener!!.onRequestAccessPermissionClick()
                    return@setOnClickListener
                }
            }
            // NOTE: start boost
            startActivity(
                BoostActivity.makeIntent(
                    context as AppCompatActivity,
                    0
                )
            )
        }
        // This starts the pulse animation on the three ring images once the views exist.
        Common.startPulseAnimation(
            requireView().findViewById(R.id.ivRingSmall),
            requireView().findViewById(R.id.ivRingLight),
            requireView().findViewById(R.id.ivRingBig)
        )
    }

    fun stopScan() {
        isScanning = false
    }

    override fun onPause() {
        super.onPause()
        stopScan()
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("Signal Screen")
        updateUI()
    }

    private fun updateUI() {
        val tvSignal = requireView().findViewById<TextView>(R.id.tvSignal)
        tvSignal.text = "N/A"
        // Below M the permission check is skipped and scanning always starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requireView().findViewById<TextView>(R.id.tvStatus).text =
                    getString(R.string.signal_give_permission)
                requireView().findViewById<Button>(R.id.btnBoost).visibility =
                    View.GONE
                requireView().findViewById<Button>(R.id.btnEnable).visibility =
                    View.VISIBLE
                stopScan()
                return
            }
        }
        // The flag is set before execute so that the task's loop condition is true on its first
        // check.
        isScanning = true
        WifiScanAsyncTask(this).execute()
        requireView().findViewById<TextView>(R.id.tvStatus).text = ""
        requireView().findViewById<Button>(R.id.btnBoost).visibility =
            View.VISIBLE
        requireView().findViewById<Button>(R.id.btnEnable).visibility =
            View.GONE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentListener) {
            listener = context
        } else {
            // Attaching to a host that lacks the callbacks fails immediately, because later clicks
            // call listener with !!.
            throw RuntimeException("$context must implement OnFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    fun update() {
        handler.post {
            // The post runs later on the handler, so the view may already be gone; in that case
            // this run is skipped.
            if (view?.findViewById<TextView>(R.id.tvSignal) == null)
                return@post
            // -1000 marks that there is no reading. For example, Wi-Fi enabled with a null
            // connectionInfo keeps -1000, so the status becomes signal_no.
            var rssi = -1000
            requireView().findViewById<TextView>(R.id.tvSignal).setText(R.string.signal_no)
            if (wm!!.isWifiEnabled) {
                val connectionInfo = wm!!.connectionInfo
                if (connectionInfo != null) {
                    requireView().findViewById<TextView>(R.id.tvSignal).text =
                        connectionInfo.rssi.toString()
                    rssi = connectionInfo.rssi
                }
            } else if (telephonyManager != null) {
                rssi = NetworkUtils.getSignalStrength(context!!)
                // The cellular number is shown only when getSignalStrength returns something above
                // the sentinel; otherwise the text stays signal_no.
                if (rssi > -1000) {
                    requireView().findViewById<TextView>(R.id.tvSignal).text = rssi.toString()
                }
            }
            // Branches are tested in order, so -1000, which falls in both of the first two ranges,
            // maps to signal_no. For example, -101 gives middle, -85 gives good, and -70 gives
            // best.
            val signalStatus = when (rssi) {
                in Integer.MIN_VALUE..-1000 -> R.string.signal_no
                in -1000..-103 -> R.string.signal_low
                in -102..-100 -> R.string.signal_middle
                in -99..-80 -> R.string.signal_good
                else -> R.string.signal_best
            }
            requireView().findViewById<TextView>(R.id.tvStatus).setText(signalStatus)

        }
    }

    /**
     * The host activity implements this interface; the enable and boost buttons delegate
     * permission requests to it.
     */
    interface OnFragmentListener {
        fun checkPermissionLocation()
        fun onRequestAccessPermissionClick()
    }

}
