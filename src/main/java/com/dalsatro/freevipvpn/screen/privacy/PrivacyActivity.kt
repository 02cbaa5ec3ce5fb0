/*
 * Shows the privacy page bundled in the app's assets in a WebView, with a back arrow that acts
 * like system back, and reports the screen on every resume.
 */
package com.dalsatro.freevipvpn.screen.privacy

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.utils.YandexHelper

class PrivacyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }

        // Loads the page zoomed out to fit the view's width.
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true

        findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/privacy.htm")
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("Privacy Screen")
    }
}
