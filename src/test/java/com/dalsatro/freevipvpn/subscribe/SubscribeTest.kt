/*
 * Exercises SubscribeActivity against a billing store that the tests fill with products and owned
 * purchases, and once against a custom IInAppBillingService bound through the store's bind intent.
 * The screen opens from MainActivity's no-ads button, or directly with the "main" extra. That
 * extra decides whether a failed store check goes on to MainActivity or leaves the screen. A
 * purchase counts only with a valid store signature, so every purchase here leaves
 * keys.isSubscribe false and keeps the offer, the no-ads button, the premium row and the banner.
 */
package com.dalsatro.freevipvpn.subscribe

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.android.vending.billing.IInAppBillingService
import com.dalsatro.freevipvpn.ApplicationObserver
import com.dalsatro.freevipvpn.Delegate
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.host.BillingStoreStandIn
import com.dalsatro.freevipvpn.screen.MainActivity
import com.dalsatro.freevipvpn.screen.base.BaseActivity
import com.dalsatro.freevipvpn.screen.finish.FinishActivity
import com.dalsatro.freevipvpn.screen.subscribe.SubscribeActivity
import com.dalsatro.freevipvpn.start.Host
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SubscribeTest {
    private lateinit var store: BillingStoreStandIn
    private val keys get() = (Host.app as Delegate).keyStorage
    /**
     * The action and package used to bind the in-app billing service;
     * storeErrorsGoOnToMainFromSplashAndCloseOrStayFromMain registers its own service for this
     * intent.
     */
    private val bind = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")

    private fun next() = shadowOf(Host.app).nextStartedActivity?.component?.className
    private fun shown(a: android.app.Activity, id: Int) = a.findViewById<View>(id).isShown
    private fun gone(a: android.app.Activity, id: Int) = a.findViewById<View>(id).visibility == View.GONE
    private fun open(main: Boolean) = Robolectric.buildActivity(SubscribeActivity::class.java,
        Intent(Host.app, SubscribeActivity::class.java).putExtra("main", main)).setup()
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Waits until the subscribe screen has either shown its offer or finished, because the store
     * query runs before either.
     */
    private fun noAds(main: ActivityController<MainActivity>): ActivityController<*> {
        main.get().findViewById<View>(R.id.ivNoAd).performClick()
        val sub = Host.startNext(main)!!
        Host.settleUntil { shown(sub.get(), R.id.llMain) || sub.get().isFinishing }
        return sub
    }
    /**
     * Destroys the subscribe screen and brings MainActivity back to the front.
     */
    private fun back(sub: ActivityController<*>, main: ActivityController<MainActivity>) {
        sub.pause().stop().destroy()
        main.restart().resume()
    }

    @Before
    fun setUp() {
        store = Host.prepare()
        ApplicationObserver.IS_NEED_SHOW_INTERSTITIAL = false
        // Marks a reopen as just shown, so returns to MainActivity within the next 10 s start no
        // ReopenActivity.
        BaseActivity.lastReopenLaunchTime = System.currentTimeMillis()
    }

    @Test
    fun noAdsButtonOpensScreenWherePurchaseEndsUnpaidAndCloseOrBackReturn() {
        val main = main()
        var sub = noAds(main)
        val a = sub.get()
        assertFalse(a.isFinishing)
        a.findViewById<View>(R.id.btnSubscribeWeek).performClick()
        Host.settle()
        // No products were added, so the week purchase ends without payment. The offer comes back
        // with the close button shown and no spinner.
        assertTrue(shown(a, R.id.llMain) && shown(a, R.id.ivClose) && !shown(a, R.id.pbLoading))
        assertFalse(a.isFinishing || keys.isSubscribe)
        a.findViewById<View>(R.id.ivClose).performClick()
        assertTrue(a.isFinishing)
        // Closing finishes the screen without starting another.
        assertNull(next())
        back(sub, main)
        sub = noAds(main)
        sub.get().onBackPressed()
        assertTrue(sub.get().isFinishing)
        assertNull(next())
        back(sub, main)
        main.pause().stop().destroy()
    }

    @Test
    fun ownedSubscriptionShowsPricesButWithoutTheStoresSignatureLeavesNoAdsPremiumRowAndBanner() {
        // Prices are given in micro-units, 1_990_000 for 1.99 USD, next to the formatted text the
        // screen shows.
        store.addProduct("sub_week", "$1.99", 1_990_000, "USD")
        store.addProduct("sub_year", "$29.99", 29_990_000, "USD")
        val main = main()
        val sub = noAds(main)
        val texts = Host.texts(sub.get())
        // The labels are built from the formatted prices, so "$1.99" becomes "$1.99/week" and
        // "Only $1.99 per week".
        assertTrue(texts.containsAll(listOf("$1.99/week", "$29.99/year", "Only $1.99 per week")))
        assertTrue(texts.any { "$1.99 per week or $29.99 per year" in it })
        store.addOwnedSubscription("sub_year", """{"productId":"sub_year"}""", "forged-signature")
        keys.isSubscribe = true // the re-query saves what it finds, so this shows when it has ended
        // The purchases-updated broadcast makes the screen query the store again; that query
        // rejects the forged signature and stores isSubscribe false.
        Host.app.sendBroadcast(Intent("com.android.vending.billing.PURCHASES_UPDATED"))
        Host.settleUntil { !keys.isSubscribe }
        assertFalse(keys.isSubscribe || sub.get().isFinishing)
        assertTrue(shown(sub.get(), R.id.llMain))
        sub.get().findViewById<View>(R.id.ivClose).performClick()
        back(sub, main)
        val m = main.get()
        assertTrue(shown(m, R.id.ivNoAd))
        // Tab 6 is the settings content, which holds the premium row.
        m.findViewById<TabLayout>(R.id.tabs).getTabAt(6)!!.select()
        Host.settle()
        assertTrue(shown(m, R.id.llPremium))
        val finish = Robolectric.buildActivity(FinishActivity::class.java,
            FinishActivity.makeIntent(m, null, FinishActivity.WIFI)).setup()
        assertFalse(gone(finish.get(), R.id.adView))
        finish.pause().stop().destroy()
        main.pause().stop().destroy()
    }

    @Test
    fun storeErrorsGoOnToMainFromSplashAndCloseOrStayFromMain() {
        // Binding the store intent yields this service: isBillingSupported returns 0, getPurchases
        // returns RESPONSE_CODE 6, and the other calls return empty bundles.
        shadowOf(Host.app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName("com.android.vending", "Store"),
            object : IInAppBillingService.Stub() {
                override fun isBillingSupported(v: Int, p: String?, t: String?) = 0
                override fun getPurchases(v: Int, p: String?, t: String?, c: String?) = Bundle().apply { putInt("RESPONSE_CODE", 6) }
                override fun getSkuDetails(v: Int, p: String?, t: String?, b: Bundle?) = Bundle()
                override fun getBuyIntent(v: Int, p: String?, s: String?, t: String?, d: String?) = Bundle()
            })
        for (unbound in listOf(false, true)) {
            // From the second pass on, the bind itself fails.
            if (unbound) shadowOf(Host.app).declareActionUnbindable(bind.action)
            for (toMain in listOf(true, false)) {
                val s = open(toMain)
                Host.settleUntil { s.get().isFinishing || shown(s.get(), R.id.llMain) }
                // Opened with main true, the screen always finishes and starts MainActivity.
                // Opened from MainActivity, it stays on the offer unless the service could not be
                // bound; in that case it finishes without starting anything.
                assertEquals(toMain || unbound, s.get().isFinishing)
                assertEquals(if (toMain) MainActivity::class.java.name else null, next())
                // Neither failure counts as a finished check, so the refresh stays pending.
                assertTrue(keys.isNeedUpdateSubscribe)
                s.pause().stop().destroy()
            }
        }
    }

    @Test
    fun canceledPurchaseOrOneWithoutTheStoresSignatureLeavesTheOfferShown() {
        store.addProduct("sub_week", "$1.99", 1_990_000, "USD")
        store.addProduct("sub_year", "$29.99", 29_990_000, "USD")
        val s = open(false)
        val a = s.get()
        Host.settleUntil { shown(a, R.id.llMain) }
        a.findViewById<View>(R.id.btnSubscribeWeek2).performClick()
        // The subscribe button starts the store's purchase flow through an IntentSender, and the
        // spinner shows until the result comes back.
        assertNotNull(shadowOf(a).lastIntentSenderRequest)
        assertTrue(shown(a, R.id.pbLoading))
        // A canceled result brings the offer back and stores nothing.
        a.onActivityResult(SubscribeActivity.RC_PURCHASE, RESULT_CANCELED, null)
        assertTrue(shown(a, R.id.llMain) && !a.isFinishing && !keys.isSubscribe)
        a.findViewById<View>(R.id.btnSubscribeYear).performClick()
        // An OK result whose signature does not verify is treated the same as a cancel.
        a.onActivityResult(SubscribeActivity.RC_PURCHASE, RESULT_OK, Intent().putExtra("RESPONSE_CODE", 0)
            .putExtra("INAPP_PURCHASE_DATA", """{"productId":"sub_year"}""").putExtra("INAPP_DATA_SIGNATURE", "not a signature"))
        assertTrue(shown(a, R.id.llMain) && !a.isFinishing && !keys.isSubscribe)
        s.pause().stop().destroy()
    }
}
