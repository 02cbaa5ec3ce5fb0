/*
 * Stand-in declaration of the platform's android.os.Bundle for Debian's aidl, which has no SDK
 * framework declarations: it lets IInAppBillingService.aidl take and return Bundles.
 */
package android.os;

parcelable Bundle;
