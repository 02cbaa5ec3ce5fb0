/*
 * Start screen for the speed test. It shows the current Wi-Fi or mobile network name and runs a
 * pulse animation on three ring images. The start button opens SpeedTestActivity when a connection
 * is present. The hosting activity must implement OnFragmentListener, which onAttach checks; the
 * reference is held until onDetach.
 */
package com.dalsatro.freevipvpn.screen.speed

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

import androidx.fragment.app.Fragment

import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.screen.common.Common
import com.dalsatro.freevipvpn.utils.NetworkUtils
import com.dalsatro.freevipvpn.utils.YandexHelper

class SpeedTestFragment : Fragment() {

    private var mContext: Context? = null
    private var listener: OnFragmentListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_speedtest, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The empty listener makes the view clickable, so it swallows taps instead of passing them
        // to views below.
        requireView().findViewById<View>(R.id.viewEmpty).setOnClickListener { }
        requireView().findViewById<Button>(R.id.btnStart).setOnClickListener {
            // Only Wi-Fi and mobile connections count; with neither, a connection-lost toast is
            // shown instead of starting the test.
            if (!NetworkUtils.isConnectedToNetwork(requireContext(), NetworkUtils.WIFI) && !NetworkUtils.isConnectedToNetwork(requireContext(), NetworkUtils.MOBILE)) {
                showErrorMessage()
            } else {
                startActivity(Intent(requireActivity(), SpeedTestActivity::class.java))
            }
        }
        // When neither network type is connected, the label keeps its layout text.
        if (NetworkUtils.isConnectedToNetwork(requireContext(), NetworkUtils.WIFI)) {
            requireView().findViewById<TextView>(R.id.tvNetwork).text = NetworkUtils.getWifiName(requireContext())
        } else if (NetworkUtils.isConnectedToNetwork(requireContext(), NetworkUtils.MOBILE)) {
            requireView().findViewById<TextView>(R.id.tvNetwork).text = NetworkUtils.getNetworkName(requireContext())
        }

        Common.startPulseAnimation(requireView().findViewById<ImageView>(R.id.ivRingSmall),
                requireView().findViewById<ImageView>(R.id.ivRingLight),
                requireView().findViewById<ImageView>(R.id.ivRingBig))
    }

    private fun showErrorMessage() {
        Toast.makeText(requireContext(), R.string.main_connection_lost, Toast.LENGTH_LONG).show()
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("SpeedTestStart Screen")
    }

    /**
     * Throws when the host does not implement OnFragmentListener, so attaching to any other
     * activity fails at once.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentListener) {
            mContext = context
            this.listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment keeps no reference to the host after it detaches.
        mContext = null
        this.listener = null
    }

    interface OnFragmentListener {
    }
}
