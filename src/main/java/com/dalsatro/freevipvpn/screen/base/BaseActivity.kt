/*
 * When any subclass resumes while the shared ApplicationObserver flag is set, it opens
 * ReopenActivity and clears the flag. Because the timestamp lives in the companion, every subclass
 * shares one ten-second window, so at most one such launch happens per window.
 */
package com.dalsatro.freevipvpn.screen.base

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.dalsatro.freevipvpn.ApplicationObserver
import com.dalsatro.freevipvpn.screen.reopen.ReopenActivity

abstract class BaseActivity : AppCompatActivity() {

    companion object {
        var lastReopenLaunchTime: Long = 0
    }

    override fun onResume() {
        super.onResume()

        if (ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL
            && System.currentTimeMillis() - lastReopenLaunchTime > 10_000) {
            lastReopenLaunchTime = System.currentTimeMillis()
            ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
            showReopenActivity()
        }
    }

    private fun showReopenActivity() {
        startActivity(Intent(this, ReopenActivity::class.java))
    }
}
