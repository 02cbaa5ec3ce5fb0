/*
 * Builds the settings list with rows that open the subscription screen, rate the app in the store
 * and show the privacy page, and routes all three taps through one onClick. Subscription state
 * comes from the injected keyStorage, which must be set in onCreate before any view callback runs.
 * When the user is subscribed, the premium row and viewPremium are hidden once the view exists.
 * They are hidden again on every resume, together with the ad container. The host activity must
 * implement OnFragmentListener, and the fragment holds its reference only between onAttach and
 * onDetach.
 */
package com.dalsatro.freevipvpn.screen.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.dalsatro.freevipvpn.Delegate
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.repository.KeyStorage
import com.dalsatro.freevipvpn.screen.privacy.PrivacyActivity
import com.dalsatro.freevipvpn.screen.subscribe.SubscribeActivity
import com.dalsatro.freevipvpn.utils.YandexHelper
import javax.inject.Inject

class SettingsFragment : androidx.fragment.app.Fragment(), View.OnClickListener {

    private var nativeAd: UnifiedNativeAd? = null
    private var listener: OnFragmentListener? = null
    private var mContext: Context? = null
    @Inject
    lateinit var keyStorage: KeyStorage

    override fun onCreate(savedInstanceState: Bundle?) {
        (requireContext().applicationContext as Delegate).component.inject(this)
        // Injection runs before super.onCreate so keyStorage is ready for onViewCreated and
        // onResume.
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.llPremium).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llRate).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llPrivacy).setOnClickListener(this)

        if (keyStorage.isSubscribe) {
            requireView().findViewById<LinearLayout>(R.id.llPremium).visibility = View.GONE
            requireView().findViewById<View>(R.id.viewPremium).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("Settings Screen")
        // Repeating the check on resume hides the premium entries and the ad container if the
        // subscription state changed while another screen was in front.
        if (keyStorage.isSubscribe) {
            requireView().findViewById<LinearLayout>(R.id.llPremium).visibility = View.GONE
            requireView().findViewById<View>(R.id.viewPremium).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlAd).visibility = View.GONE
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.llPremium -> {
                // The cast works only because a fragment's context is its host activity, which
                // must be an AppCompatActivity here.
                startActivity(SubscribeActivity.makeIntent(requireContext() as AppCompatActivity, false))
            }
            R.id.llRate -> {
                val appPackageName = requireContext().packageName
                // Prefer the Play Store app, fall back to the web page
                try {
                    // startActivity throws ActivityNotFoundException when no app handles the
                    // market scheme, which sends control to the browser URL below.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
            }
            R.id.llPrivacy -> {
                startActivity(Intent(requireContext(), PrivacyActivity::class.java))
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // OnFragmentListener declares no methods, so this check only requires the host to carry
        // the interface; otherwise attaching fails with a RuntimeException.
        if (context !is OnFragmentListener) {
            throw RuntimeException("$context must implement OnFragmentListener")
        } else {
            mContext = context
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping both references after detach keeps the fragment from holding on to the
        // activity.
        mContext = null
        listener = null
    }

    interface OnFragmentListener

    companion object
}
