/*
 * Lets the user switch the device's Wi-Fi hotspot on and off, using one of two paths chosen by API
 * level. On Android O and later, a click toggles tethering through MyOreoWifiManager and waits for
 * its callback. Below O, a click configures the access point from the name and password fields
 * through WifiApManager, then polls until it is up and rescans connected clients every five
 * seconds. All delayed work runs on one Handler: the click debounce, the polls, the scans and the
 * callbacks posted from tethering. The host activity must implement OnFragmentListener, which is
 * asked to obtain permissions the O path lacks.
 */
package com.dalsatro.freevipvpn.screen.hotspot

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.screen.base.BaseActivity
import com.dalsatro.freevipvpn.utils.YandexHelper
import com.dalsatro.freevipvpn.utils.hotspot.oreo.MyOnStartTetheringCallback
import com.dalsatro.freevipvpn.utils.hotspot.oreo.MyOreoWifiManager
import com.dalsatro.freevipvpn.utils.hotspot.preoreo.ClientScanResult
import com.dalsatro.freevipvpn.utils.hotspot.preoreo.FinishScanListener
import com.dalsatro.freevipvpn.utils.hotspot.preoreo.WifiApManager

class HotspotFragment : Fragment() {

    /**
     * Used only by the O path. It becomes true only after onTetheringStarted and false after
     * stopTethering, so a failed start leaves the next click trying to start again.
     */
    internal var isEnabled = false
    private var listener: OnFragmentListener? = null
    private var mContext: Context? = null
    internal var mMyOreoWifiManager: MyOreoWifiManager? = null
    var wifiApManager: WifiApManager? = null
    /**
     * Created with the fragment and bound to that thread's looper. Every task shares it, so
     * removeCallbacksAndMessages(null) cancels polls, scans and the debounce together.
     */
    internal val handler = Handler()
    /**
     * Tracks the pre-O lifecycle: EMPTY until the first successful enable, ENABLE after it, and
     * DISABLE after a successful disable. The O path never changes it, so the edit watchers only
     * disable pre-O hotspots.
     */
    internal var state = EMPTY
    /**
     * The last name and password that enabled successfully. launchUpdate reuses them when it
     * retries, instead of rereading the fields.
     */
    private var pass = ""
    private var name = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before any view exists, so the click, watcher and destroy handlers can
        // dereference it with !!.
        wifiApManager = WifiApManager(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_hotspot, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same API check picks the launch method in the click handler, so the visible layout
        // always matches the path used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireView().findViewById<LinearLayout>(R.id.llOreo).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llPreOreo).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.llPreOreo).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llOreo).visibility = View.GONE
        }
        requireView().findViewById<SwitchCompat>(R.id.switchPass).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                requireView().findViewById<EditText>(R.id.etPass).visibility = View.VISIBLE
            } else {
                requireView().findViewById<EditText>(R.id.etPass).visibility = View.GONE
                // Clearing the text fires the watcher, which may already disable the hotspot. If
                // that succeeds, state becomes DISABLE and the check below is skipped.
                requireView().findViewById<EditText>(R.id.etPass).setText("")
            }
            if (state == ENABLE) {
                disableHotspot()
            }
        }
        // One watcher serves both fields. Every keystroke while the pre-O hotspot is ENABLE turns
        // it off, because its name and password were fixed when it started.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (state == ENABLE) {
                    disableHotspot()
                }
            }
        }
        requireView().findViewById<EditText>(R.id.etName).addTextChangedListener(watcher)
        requireView().findViewById<EditText>(R.id.etPass).addTextChangedListener(watcher)
        requireView().findViewById<Button>(R.id.btnSettings).setOnClickListener { openSettings() }
        requireView().findViewById<ImageView>(R.id.ivEnable).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                launchHotspotOreo()
            } else {
                launchHotspot()
            }
            // Ignores further taps for 500 ms. launchHotspot clears the handler before this
            // re-enable task is posted, so its reset does not cancel it.
            requireView().findViewById<ImageView>(R.id.ivEnable).isClickable = false
            handler.postDelayed({
                requireView().findViewById<ImageView>(R.id.ivEnable).isClickable = true
            }, 500L)
        }
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("Hotspot Screen")
    }

    /**
     * Runs only when coarse location is granted and WRITE_SETTINGS access is held. If either is
     * missing, it just calls checkPermission on the host. The manager is created once and reused,
     * so stopTethering goes to the instance that started tethering.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    internal fun launchHotspotOreo() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (Settings.System.canWrite(requireContext().applicationContext)) {
                if (mMyOreoWifiManager == null) {
                    mMyOreoWifiManager = MyOreoWifiManager(requireContext())
                }
                // The target state. For example, isEnabled false gives enabled true, which starts
                // tethering, while isEnabled true takes the stop branch.
                val enabled = !isEnabled
                if (enabled) {
                    requireView().findViewById<TextView>(R.id.tvStatus).setText(R.string.hotspot_opening)
                    val callback = object : MyOnStartTetheringCallback() {
                        override fun onTetheringStarted() {
                            handler.post {
                                // The callback can arrive after the view is destroyed, so the UI
                                // is touched only while the status view still exists.
                                if (view?.findViewById<TextView>(R.id.tvStatus) != null) {
                                    isEnabled = enabled
                                    setUIenable(true)
                                    requireView().findViewById<TextView>(R.id.tvStatus).setText("")
                                }
                            }
                        }

                        override fun onTetheringFailed() {
                            handler.post {
                                if (view?.findViewById<TextView>(R.id.tvStatus) != null) {
                                    requireView().findViewById<TextView>(R.id.tvStatus).setText("")
                                    setUIenable(false)
                                }
                            }

                        }
                    }
                    mMyOreoWifiManager!!.startTethering(callback)
                } else {
                    // The stop is treated as done at once, with no confirmation from the manager.
                    mMyOreoWifiManager!!.stopTethering()
                    isEnabled = false
                    setUIenable(false)
                }
            } else {
                listener!!.checkPermission()
            }

        } else {
            listener!!.checkPermission()
        }
    }

    /**
     * Validation for the pre-O path: the name must be non-empty, and with the password switch on
     * the password needs at least 8 characters (for example, "1234567" is rejected). If the access
     * point is already on, the click turns it off instead.
     */
    internal fun launchHotspot() {
        val ssid = requireView().findViewById<EditText>(R.id.etName).text.toString()
        val pass = requireView().findViewById<EditText>(R.id.etPass).text.toString()

        if (TextUtils.isEmpty(ssid)) {
            showMessage(R.string.hotspot_empty_name)
            return
        }

        if (requireView().findViewById<SwitchCompat>(R.id.switchPass).isChecked) {
            if (TextUtils.isEmpty(pass) || pass.length < 8) {
                showMessage(R.string.hotspot_empty_pass)
                return
            }
        }

        BaseActivity.lastReopenLaunchTime = System.currentTimeMillis()

        wifiApManager!!.showWritePermissionSettings(false)
        // This local shadows the field, which is why the field is written through this.state
        // below.
        val state = wifiApManager!!.isWifiApEnabled()
        if (!state) {
            val setState = wifiApManager!!.setWifiApEnabled(ssid, pass, true)
            if (setState) {
                name = ssid
                this.pass = pass
                this.state = ENABLE
                requireView().findViewById<TextView>(R.id.tvStatus).setText(R.string.hotspot_opening)
                requireView().findViewById<ImageView>(R.id.ivEnable).visibility = View.GONE
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                // Drops any earlier poll or scan chain before scheduling the first poll in 500 ms,
                // so only one chain runs.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed(runnableUpdate, 500)
            }
        } else {
            disableHotspot()
        }
    }

    // Polls until the access point is up, then starts counting connected clients.
    private val runnableUpdate = {
        if (state == ENABLE && requireView().findViewById<ImageView>(R.id.ivStatus) != null) {
            // If the access point is not up yet, launchUpdate reissues the enable with the stored
            // name and password and polls again in 1000 ms. This repeats each second until it is
            // up or state leaves ENABLE.
            val isOpened = wifiApManager!!.isWifiApEnabled()
            if (!isOpened) {
                setUIenable(false)
                launchUpdate()
            } else {
                requireView().findViewById<TextView>(R.id.tvStatus).setText("")
                requireView().findViewById<ImageView>(R.id.ivEnable).visibility = View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.GONE
                setUIenable(true)
                // Starts the client-count loop once the access point is confirmed up.
                scan()
            }
        }
    }

    /**
     * Uses the fields' current text, which may differ from the values the hotspot started with.
     * Only a reported success sets DISABLE, which stops the poll and scan loops; on failure state
     * stays ENABLE.
     */
    private fun disableHotspot() {
        val ssid = requireView().findViewById<EditText>(R.id.etName).text.toString()
        val pass = requireView().findViewById<EditText>(R.id.etPass).text.toString()
        val state = wifiApManager!!.setWifiApEnabled(ssid, pass, false)
        if (state) {
            this.state = DISABLE
            setUIenable(false)
        }
    }

    private fun openSettings() {
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // Targets the system Settings tethering screen by explicit component, not by a settings
        // action.
        val cn = ComponentName("com.android.settings", "com.android.settings.TetherSettings")
        intent.component = cn
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Changes only the toggle's selected look and the green or gray indicator; it never touches
     * state or isEnabled.
     */
    internal fun setUIenable(isEnable: Boolean) {
        if (isEnable) {
            requireView().findViewById<ImageView>(R.id.ivEnable).isSelected = true
            requireView().findViewById<ImageView>(R.id.ivStatus).setBackgroundResource(R.drawable.circle_green)
        } else {
            requireView().findViewById<ImageView>(R.id.ivEnable).isSelected = false
            requireView().findViewById<ImageView>(R.id.ivStatus).setBackgroundResource(R.drawable.circle_gray)
        }
    }

    private fun launchUpdate() {
        if (state == ENABLE) {
            Log.e("123", "launchUpdate")
            // Runs only while state is ENABLE, so a disable between polls ends the retry chain.
            wifiApManager!!.setWifiApEnabled(name, pass, true)
            handler.postDelayed(runnableUpdate, 1000)
        }
    }

    /**
     * Requests the client list and, when it arrives, shows the device label with the count (three
     * clients give the label followed by "3"). It reschedules itself in 5000 ms only while the
     * view exists and state is ENABLE; otherwise the loop ends.
     */
    internal fun scan() {
        wifiApManager!!.getClientList(false, object : FinishScanListener {
            override fun onFinishScan(clients: ArrayList<ClientScanResult>) {
                if (view?.findViewById<TextView>(R.id.tvStatus) != null && state == ENABLE) {
                    requireView().findViewById<TextView>(R.id.tvStatus)
                        .setText(String.format("%s %d", getString(R.string.hotspot_devices), clients.size))
                    handler.postDelayed({
                        scan()
                    }, 5000)
                }
            }
        })
    }

    private fun showMessage(messageId: Int) {
        Toast.makeText(requireContext(), messageId, Toast.LENGTH_LONG)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending polls, scans and the click re-enable task need the view, so they go with it.
        handler.removeCallbacksAndMessages(null)
        // Turns the access point off whenever the view goes, even if nothing was started, so the
        // hotspot does not outlive this screen.
        disableHotspot()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
        if (context is OnFragmentListener) {
            mContext = context
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Releases the host references so the fragment no longer holds the activity after
        // detaching.
        mContext = null
        listener = null
    }

    /**
     * Called when the O path lacks the location permission or write-settings access.
     */
    interface OnFragmentListener {
        fun checkPermission()
    }

    companion object {
        /**
         * EMPTY means no pre-O launch has succeeded yet. ENABLE and DISABLE are set only after
         * setWifiApEnabled reports success.
         */
        const val EMPTY = -1
        const val ENABLE = 0
        const val DISABLE = 1
    }
}
