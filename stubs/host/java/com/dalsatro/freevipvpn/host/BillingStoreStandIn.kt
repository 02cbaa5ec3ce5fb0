// Stand-in for the store's in-app billing service (Google Play's IInAppBillingService, API version 3): a plain
// service that answers unpaid. It supports subscriptions, owns no purchases and has no products, so a purchase
// ends at once with ITEM_UNAVAILABLE. Only a test's own call gives it products (addProduct) or an owned
// subscription (addOwnedSubscription); for a product it has, getBuyIntent answers a plain PendingIntent, and the
// purchase then ends with whatever activity result the test delivers. install() binds it in Robolectric in the
// store's place; nothing else here touches the app.
package com.dalsatro.freevipvpn.host

import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.android.vending.billing.IInAppBillingService
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class BillingStoreStandIn(private val context: Context) : IInAppBillingService.Stub() {

    private class Product(val price: String, val priceAmountMicros: Long, val currencyCode: String)
    private class Owned(val sku: String, val purchaseJson: String, val signature: String)

    private val products = LinkedHashMap<String, Product>()
    private val owned = ArrayList<Owned>()

    /** Gives the store a subscription product, e.g. addProduct("sub_week", "$1.99", 1_990_000, "USD"). */
    fun addProduct(sku: String, price: String, priceAmountMicros: Long, currencyCode: String) {
        products[sku] = Product(price, priceAmountMicros, currencyCode)
    }

    /** Makes the store report the subscription as owned, with the purchase's JSON and signature as given. */
    fun addOwnedSubscription(sku: String, purchaseJson: String, signature: String) {
        owned.add(Owned(sku, purchaseJson, signature))
    }

    override fun isBillingSupported(apiVersion: Int, packageName: String?, type: String?): Int =
        if (type == TYPE_SUBS) RESULT_OK else RESULT_BILLING_UNAVAILABLE

    override fun getSkuDetails(apiVersion: Int, packageName: String?, type: String?, skusBundle: Bundle?): Bundle {
        val details = ArrayList<String>()
        for (sku in skusBundle?.getStringArrayList("ITEM_ID_LIST").orEmpty()) {
            val p = products[sku] ?: continue
            details.add(JSONObject()
                .put("productId", sku)
                .put("type", TYPE_SUBS)
                .put("price", p.price)
                .put("price_amount_micros", p.priceAmountMicros)
                .put("price_currency_code", p.currencyCode)
                .toString())
        }
        return Bundle().apply {
            putInt("RESPONSE_CODE", RESULT_OK)
            putStringArrayList("DETAILS_LIST", details)
        }
    }

    override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?,
                              developerPayload: String?): Bundle {
        if (sku !in products) return Bundle().apply { putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE) }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return Bundle().apply {
            putInt("RESPONSE_CODE", RESULT_OK)
            putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        }
    }

    override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?): Bundle {
        val subs = if (type == TYPE_SUBS) owned else emptyList()
        return Bundle().apply {
            putInt("RESPONSE_CODE", RESULT_OK)
            putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(subs.map { it.sku }))
            putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(subs.map { it.purchaseJson }))
            putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(subs.map { it.signature }))
        }
    }

    companion object {
        private const val TYPE_SUBS = "subs"
        private const val RESULT_OK = 0
        private const val RESULT_BILLING_UNAVAILABLE = 3
        private const val RESULT_ITEM_UNAVAILABLE = 4

        /**
         * Makes Robolectric bind a new stand-in when the app binds the store's billing service (the same intent
         * IabHelper binds with), and returns it so a test can give it products or an owned subscription.
         */
        @JvmStatic
        fun install(application: Application): BillingStoreStandIn {
            val standIn = BillingStoreStandIn(application)
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                standIn)
            return standIn
        }
    }
}
