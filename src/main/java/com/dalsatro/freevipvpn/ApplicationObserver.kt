/*
 * Records whether the app process is in the foreground in global companion flags, which are
 * updated from start and stop lifecycle callbacks.
 */
package com.dalsatro.freevipvpn

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class ApplicationObserver : LifecycleObserver {
    companion object {
        var APP_IS_IN_FOREGROUND = false
        var IS_NEED_SHOW_INTERSTITIAL = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForeground() {
        APP_IS_IN_FOREGROUND = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onBackground() {
        APP_IS_IN_FOREGROUND = false
        // Each move to the background arms the interstitial flag, and it stays armed until
        // something resets it, as Delegate.onCreate does at launch.
        IS_NEED_SHOW_INTERSTITIAL = true
    }
}
