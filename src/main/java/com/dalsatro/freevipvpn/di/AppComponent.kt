/*
 * Dagger component that declares the app-wide graph. Its builder takes the Application instance
 * and a DataModule, and each inject method fills the @Inject fields of one screen or of the
 * Application. Bindings are @Singleton scoped, so all targets share one KeyStorage for the
 * component's lifetime.
 */
package com.dalsatro.freevipvpn.di

import android.app.Application
import com.dalsatro.freevipvpn.Delegate
import com.dalsatro.freevipvpn.screen.MainActivity
import com.dalsatro.freevipvpn.screen.boost.BoostActivity
import com.dalsatro.freevipvpn.screen.boost.BoostFragment
import com.dalsatro.freevipvpn.screen.finish.FinishActivity
import com.dalsatro.freevipvpn.screen.reopen.ReopenActivity
import com.dalsatro.freevipvpn.screen.settings.SettingsFragment
import com.dalsatro.freevipvpn.screen.splash.SplashActivity
import com.dalsatro.freevipvpn.screen.subscribe.SubscribeActivity
import com.dalsatro.freevipvpn.screen.wifi_scan.WifiScanActivity
import com.dalsatro.freevipvpn.screen.wifi_scan.WifiScanFragment
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [(DataModule::class)])
interface AppComponent {
    @Component.Builder
    interface Builder {
        /**
         * This call is required because DataModule takes a constructor argument, so Dagger cannot
         * create it by itself.
         */
        fun dataModule(dataModule: DataModule): Builder

        @BindsInstance
        fun withApplication(application: Application?): Builder
        fun build(): AppComponent
    }

    /**
     * Called from Delegate.onCreate once the component is first built.
     */
    fun inject(target: Delegate?)
    fun inject(mainActivity: MainActivity)
    fun inject(boostActivity: BoostActivity)
    fun inject(boostFragment: BoostFragment)
    fun inject(finishActivity: FinishActivity)
    fun inject(reopenActivity: ReopenActivity)
    fun inject(settingsFragment: SettingsFragment)
    fun inject(splashActivity: SplashActivity)
    fun inject(subscribeActivity: SubscribeActivity)
    fun inject(wifiScanActivity: WifiScanActivity)
    fun inject(wifiScanFragment: WifiScanFragment)
}
