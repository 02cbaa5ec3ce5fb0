/*
 * Asks the user for one Wi-Fi network's password and hands the SSID and typed password back to the
 * host context. The SSID comes from the fragment arguments set by newInstance and is read in
 * onCreate. onAttach requires the host to implement OnDialogListener. Connect is enabled only
 * while the password has at least eight characters; it reports to the listener and then dismisses,
 * while Cancel only dismisses.
 */
package com.dalsatro.freevipvpn.screen.wifi_scan

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.utils.YandexHelper

class WifiConnectDialog : DialogFragment(), View.OnClickListener {

    /**
     * Implemented by the context the dialog attaches to, and called once per Connect press, just
     * before the dialog dismisses.
     */
    interface OnDialogListener {
        fun onConnectClick(ssid: String, pass: String)
    }

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the dialog is
     * attached.
     */
    private var listener: OnDialogListener? = null
    private lateinit var ssid: String

    companion object {
        val TAG = WifiConnectDialog::class.java.simpleName
        const val EXTRA_SSID = "ssid"

        /**
         * Use this instead of the constructor, because onCreate reads the SSID from these
         * arguments and throws a NullPointerException if none were set.
         */
        fun newInstance(ssid: String) = WifiConnectDialog().apply {
            arguments = Bundle().apply { putString(EXTRA_SSID, ssid) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MyDialog)
        // If the arguments exist but lack the key, the SSID falls back to the given default.
        ssid = arguments!!.getString(EXTRA_SSID, "")
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_wifi_connect, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tvName).text = "Wi-Fi: $ssid"
        // Checked shows the password as plain text, and unchecked masks it again.
        requireView().findViewById<CheckBox>(R.id.cbShowPass).setOnCheckedChangeListener { button, check ->
            if (check) {
                requireView().findViewById<EditText>(R.id.etPass).transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
            } else {
                requireView().findViewById<EditText>(R.id.etPass).transformationMethod =
                        PasswordTransformationMethod.getInstance()
            }
        }
        requireView().findViewById<EditText>(R.id.etPass).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            // Runs on every edit. For example, seven characters keep Connect disabled, typing an
            // eighth enables it, and deleting back to seven disables it again.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (requireView().findViewById<EditText>(R.id.etPass).text.toString().length >= 8) {
                    requireView().findViewById<TextView>(R.id.tvConnect).isClickable = true
                    requireView().findViewById<TextView>(R.id.tvConnect).isEnabled = true
                } else {
                    requireView().findViewById<TextView>(R.id.tvConnect).isClickable = false
                    requireView().findViewById<TextView>(R.id.tvConnect).isEnabled = false
                }
            }

        })
        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvConnect).setOnClickListener(this)
        // After setOnClickListener, which makes the view clickable again.
        requireView().findViewById<TextView>(R.id.tvConnect).isClickable = false
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("WifiConnectDialog Screen")
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvCancel -> dismiss()
            R.id.tvConnect -> {
                // Passes the password exactly as typed, with no trimming. Clicks arrive only while
                // the view exists, which falls between onAttach and onDetach.
                listener!!.onConnectClick(ssid, requireView().findViewById<EditText>(R.id.etPass).text.toString())
                dismiss()
            }
            else -> {
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails as soon as it attaches to a host without the callback, rather than later when
        // Connect is pressed.
        if (context !is OnDialogListener) {
            throw RuntimeException("$context must implement OnDialogListener")
        }
        listener = context
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

}
