/*
 * Drives the boost screen, which has a status line, a percent readout and a SeekArc gauge.
 * checkProblem picks what they show from a usage-access check and from the last boost time stored
 * in KeyStorage. It runs when the view is created and again on each resume, so coming back from
 * another screen redraws the gauge. The boost button either asks the host activity, through
 * OnFragmentListener, to request access, or starts BoostActivity with the shared percent value.
 */
package com.dalsatro.freevipvpn.screen.boost

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.triggertrap.seekarc.SeekArc
import com.dalsatro.freevipvpn.Delegate
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.repository.KeyStorage
import com.dalsatro.freevipvpn.screen.common.Common
import com.dalsatro.freevipvpn.utils.SystemUtils
import com.dalsatro.freevipvpn.utils.YandexHelper

import javax.inject.Inject

class BoostFragment : Fragment() {
    @Inject
    lateinit var keyStorage: KeyStorage

    /**
     * This is set in onAttach and cleared in onDetach. The click handler dereferences it with !!,
     * so it relies on the fragment being attached when the button is tapped.
     */
    private var listener: OnFragmentListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        (this.context!!.applicationContext as Delegate).component.inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_boost, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.btnBoost).setOnClickListener {
            // On API 23 and up this repeats the condition in checkProblem. A tap while the gauge
            // shows the no-permission state therefore goes to the host instead of starting a
            // boost.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!SystemUtils.isStatAccessPermissionSet(context!!) && SystemUtils.isHasOption(
                        context!!)) {
                    listener!!.onRequestAccessPermissionClick()
                    return@setOnClickListener
                }
            }

            // The cast assumes the host context is an AppCompatActivity. percent is read at tap
            // time, so whatever the companion holds at that moment is passed on.
            startActivity(BoostActivity.makeIntent(context as AppCompatActivity, percent))
        }

        // Swallows clicks so they don't reach the views underneath
        requireView().findViewById<View>(R.id.viewEmpty).setOnClickListener { }

        Common.startPulseAnimation(
            requireView().findViewById(R.id.ivRingSmall),
            requireView().findViewById(R.id.ivRingLight),
            requireView().findViewById(R.id.ivRingBig)
        )

        checkProblem()
    }

    private fun showErrorMessage() {
        Toast.makeText(this.context!!, R.string.main_connection_lost, Toast.LENGTH_LONG).show()
    }

    override fun onResume() {
        super.onResume()

        YandexHelper.reportScreen("StartBoost Screen")

        checkProblem()
    }

    private fun checkProblem() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!SystemUtils.isStatAccessPermissionSet(context!!) && SystemUtils.isHasOption(
                    context!!)) {
                requireView().findViewById<TextView>(R.id.tvStatus).setText(R.string.boost_no_permission)
                requireView().findViewById<LinearLayout>(R.id.llPercent).visibility = View.GONE
                requireView().findViewById<SeekArc>(R.id.seekArc).progress = 0
                return
            }
        }

        // The comparison is strict. A boost stored at time T counts as recent while the current
        // time is below T + DELTA_BOOST, and at exactly T + DELTA_BOOST the else branch shows the
        // percent again.
        if (keyStorage.timeLastBoost + KeyStorage.DELTA_BOOST > System.currentTimeMillis()) {
            requireView().findViewById<TextView>(R.id.tvStatus).setText(R.string.boost_good)
            requireView().findViewById<LinearLayout>(R.id.llPercent).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvPercent).text = 0.toString()
            // A recent boost shows a full gauge with the percent row hidden.
            requireView().findViewById<SeekArc>(R.id.seekArc).progress = 100
        } else {
            requireView().findViewById<TextView>(R.id.tvStatus).setText(R.string.boost_speed)
            requireView().findViewById<LinearLayout>(R.id.llPercent).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvPercent).text = percent.toString()
            requireView().findViewById<SeekArc>(R.id.seekArc).progress = percent
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentListener) {
            listener = context
        } else {
            // Failing here at attach time is what keeps the !! on listener in the click handler
            // from hitting null while the fragment is attached.
            throw RuntimeException(context.toString() + " must implement OnFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentListener {
        fun onRequestAccessPermissionClick()
    }

    companion object {
        /**
         * This value is shared by every instance of the fragment and is not saved with instance
         * state. It stays 0 until something assigns it.
         */
        var percent = 0
    }
}
