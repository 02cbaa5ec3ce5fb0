// Stand-in for the AppLovin ad SDK (ad service, not used here): initializeSdk does nothing.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public static void initializeSdk(Context context) {
    }
}
