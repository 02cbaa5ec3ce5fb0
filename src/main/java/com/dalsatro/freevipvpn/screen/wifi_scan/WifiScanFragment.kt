/*
 * Shows the Wi-Fi scan start screen: a button that opens WifiScanActivity only while Wi-Fi or
 * mobile data is connected, pulsing rings, and a status text and colour scheme taken from the
 * stored time of the last scan. Dependencies are injected in onCreate, and the host context is
 * captured in onAttach and cleared in onDetach. checkProblem reads both the view and that context,
 * and it runs from onViewCreated and again on every resume, when both are present.
 */
package com.dalsatro.freevipvpn.screen.wifi_scan

import android.app.AlarmManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.dalsatro.freevipvpn.Delegate
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.repository.KeyStorage
import com.dalsatro.freevipvpn.screen.common.Common
import com.dalsatro.freevipvpn.utils.NetworkUtils
import com.dalsatro.freevipvpn.utils.Utils
import com.dalsatro.freevipvpn.utils.YandexHelper

import javax.inject.Inject

class WifiScanFragment : Fragment() {

	@Inject
	lateinit var keyStorage: KeyStorage

	lateinit var clipboard:ClipboardManager
	private var mContext: Context? = null
	private var listener: OnFragmentListener? = null


	override fun onCreate(savedInstanceState: Bundle?) {
		// Injection runs before super.onCreate, so keyStorage is assigned before the later
		// callbacks that read it, such as checkProblem. The cast fails if the application object
		// is not a Delegate.
		context!!.applicationContext.let { (it as Delegate).component.inject(this) }
		super.onCreate(savedInstanceState)
		clipboard = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_wifi_scan, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Either transport counts as connected. With neither, a toast is shown instead of opening
		// the scan activity.
		requireView().findViewById<Button>(R.id.btnScan).setOnClickListener(object : View.OnClickListener{
			override fun onClick(p0: View?) {
				if(NetworkUtils.isConnectedToNetwork(context!!, NetworkUtils.WIFI)
					|| NetworkUtils.isConnectedToNetwork(context!!, NetworkUtils.MOBILE)) {
					startActivity(Intent(activity!!, WifiScanActivity::class.java))
				} else {
					showErrorMessage()
				}
			}
		})

		// The same three ring views are animated here and recoloured in checkProblem, which
		// changes only the drawables of the big and small rings.
		Common.startPulseAnimation(
			requireView().findViewById(R.id.ivRingSmall),
			requireView().findViewById(R.id.ivRingLight),
			requireView().findViewById(R.id.ivRingBig)
		)

		// Sets the first status on layout. onResume runs it again, so the age text and colour
		// follow any change to the stored scan time made while the screen was hidden.
		checkProblem()

	}

	private fun showErrorMessage() {
		Toast.makeText(context!!, R.string.main_connection_lost, Toast.LENGTH_LONG).show()
	}

	override fun onResume() {
		super.onResume()
		// The screen name becomes the key of the analytics attribute built in
		// YandexHelper.reportScreen.
		YandexHelper.reportScreen("StartWifiScan Screen")
		checkProblem()
	}

	// Colors the screen red (never scanned), yellow (last scan over a day ago) or blue (recent scan)
	private fun checkProblem() {
		// All four are vals assigned exactly once in each branch, so the compiler rejects a branch
		// that leaves one unset.
		val color: Int
		val background: Int
		val ringBig: Int
		val ringSmall: Int

		// A stored time of 0 means no scan has been recorded. The first status line is hidden, and
		// the second shows the prompt text instead of an age.
		if(keyStorage.timeLastWifiScan == 0L) {
			requireView().findViewById<TextView>(R.id.tvStatus1).visibility = View.GONE
			requireView().findViewById<TextView>(R.id.tvStatus2)
				.setText(getString(R.string.wifi_scan_status))

			color = R.color.red
			background = R.drawable.circle_gradient_red
			ringBig = R.drawable.circle_gradient_red_transparent
			ringSmall = R.drawable.ring_gradient_red_transparent

		} else {
			// Yellow means the stored time plus one day (86,400,000 ms) is already past. A scan 25
			// hours ago gives now minus 1 h, which is less than now, so yellow; a scan exactly 24
			// hours ago is equal, not less, so blue.
			if(keyStorage.timeLastWifiScan+ AlarmManager.INTERVAL_DAY < System.currentTimeMillis()) {
				color = R.color.yellow
				background = R.drawable.circle_gradient_yellow
				ringBig = R.drawable.circle_gradient_yellow_transparent
				ringSmall = R.drawable.ring_gradient_yellow_transparent

				requireView().findViewById<TextView>(R.id.tvStatus1).visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.tvStatus2)
					.setText(Utils.getTimeAgo(keyStorage.timeLastWifiScan, context!!))
			} else {
				color = R.color.blue
				background = R.drawable.circle_gradient_blue
				ringBig = R.drawable.circle_gradient_blue_transparent
				ringSmall = R.drawable.ring_gradient_blue_transparent

				requireView().findViewById<TextView>(R.id.tvStatus1).visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.tvStatus2)
					.setText(Utils.getTimeAgo(keyStorage.timeLastWifiScan, context!!))

			}
		}

		requireView().findViewById<View>(R.id.viewColor).setBackgroundResource(background)
		requireView().findViewById<ImageView>(R.id.ivRingBig).setImageResource(ringBig)
		requireView().findViewById<ImageView>(R.id.ivRingSmall).setImageResource(ringSmall)
		requireView().findViewById<TextView>(R.id.tvStatus2)
			.setTextColor(ContextCompat.getColor(mContext!!, color))

	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// The host activity must implement OnFragmentListener or attaching throws; mContext and
		// listener are set only in this branch.
		if (context is OnFragmentListener) {
			mContext = context
			listener = context
		} else {
			throw RuntimeException(context.toString() + " must implement OnFragmentListener")
		}
	}

	override fun onDetach() {
		super.onDetach()
		mContext = null
		listener = null
	}

	interface OnFragmentListener {
	}
}
