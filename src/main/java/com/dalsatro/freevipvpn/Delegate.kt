/*
 * Application entry point that sets up the process on creation. It builds the injection graph,
 * fills its own KeyStorage field and registers the foreground observer. It then starts Firebase
 * Analytics, Yandex Metrica and OneSignal.
 */
package com.dalsatro.freevipvpn

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.google.firebase.analytics.FirebaseAnalytics
import com.onesignal.OneSignal
import com.dalsatro.freevipvpn.di.AppComponent
import com.dalsatro.freevipvpn.di.DaggerAppComponent
import com.dalsatro.freevipvpn.di.DataModule
import com.dalsatro.freevipvpn.repository.KeyStorage
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import javax.inject.Inject

class Delegate : MultiDexApplication() {
    @Inject
    lateinit var keyStorage: KeyStorage
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Built lazily on first access and then kept for the process, so every inject call shares one
     * graph and the same singletons.
     */
    val component: AppComponent by lazy {
        DaggerAppComponent.builder().withApplication(this).dataModule(DataModule(this)).build()
    }

    override fun onCreate() {
        super.onCreate()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // This is the first access that builds the component, and keyStorage can only be read
        // after this line.
        component.inject(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(ApplicationObserver())
        // Each launch starts with the interstitial flag cleared, whatever value it held before.
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        installYandex()
        OneSignal.startInit(this).init()
    }

    private fun installYandex() {
        // The Metrica API key is read from the string resource named yandex.
        val config = YandexMetricaConfig.newConfigBuilder(getString(R.string.yandex)).build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)
    }

    companion object {
        const val TEST_DEVICE = "D7A454C7C0F60E8B56194A598B65D79A"
    }
}
