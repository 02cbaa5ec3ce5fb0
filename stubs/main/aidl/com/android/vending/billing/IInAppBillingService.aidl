/*
 * Stand-in for the store's billing service interface (Google Play in-app billing, API version 3):
 * only the methods IabHelper calls, declared in the protocol's order so that their transaction
 * codes are the service's own (isBillingSupported = 1, getSkuDetails = 2, getBuyIntent = 3,
 * getPurchases = 4). Bundle keys and response codes are described in IabHelper.
 */
package com.android.vending.billing;

import android.os.Bundle;

interface IInAppBillingService {
    /** Response code 0 (OK) when the given item type ("subs") is supported for this package. */
    int isBillingSupported(int apiVersion, String packageName, String type);

    /** Details of the products named in skusBundle's "ITEM_ID_LIST": RESPONSE_CODE and DETAILS_LIST (JSON strings). */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    /** RESPONSE_CODE and, when it is 0, BUY_INTENT: a PendingIntent that runs the purchase. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    /**
     * Owned items of the type: RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST,
     * INAPP_DATA_SIGNATURE_LIST and INAPP_CONTINUATION_TOKEN (null when there are no more).
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
}
