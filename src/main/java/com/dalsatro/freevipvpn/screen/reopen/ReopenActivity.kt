/*
 * Finishes during creation in both cases: for non-subscribers it calls showAd first, and for
 * subscribers it clears ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL.
 */
package com.dalsatro.freevipvpn.screen.reopen

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dalsatro.freevipvpn.ApplicationObserver
import com.dalsatro.freevipvpn.Delegate
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.repository.KeyStorage
import javax.inject.Inject

class ReopenActivity : AppCompatActivity() {

    @Inject
    lateinit var keyStorage: KeyStorage

    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as Delegate).component.inject(this)
        // keyStorage is injected before this call, so the subscription check below can read it.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reopen)
        if (!keyStorage.isSubscribe) {
            showAd()
            finish()
        } else {
            ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears the flag again whenever the activity is resumed, regardless of subscription.
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
    }

    // Back navigation is ignored on this screen
    override fun onBackPressed() {
    }

    private fun showAd() {
    }
}
