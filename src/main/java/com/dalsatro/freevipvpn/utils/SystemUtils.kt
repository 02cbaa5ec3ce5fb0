/*
 * Two checks around usage access: whether the usage-stats app op is allowed for this package, and
 * whether the system has a settings screen where it can be granted.
 */
package com.dalsatro.freevipvpn.utils

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

object SystemUtils {

    fun isStatAccessPermissionSet(context: Context): Boolean {
        try {
            val packageManager: PackageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
            val appOpsManager: AppOpsManager =
                context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // Only MODE_ALLOWED counts. Any other mode gives false, and so does any exception,
            // which is printed first.
            return appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Checks whether the system has a "Usage Access Settings" screen.
     */
    fun isHasOption(context: Context): Boolean {
        // Below Lollipop the check returns false without querying, and from Lollipop on it is true
        // when at least one activity resolves the usage-access settings intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            val packageManager: PackageManager = context.packageManager
            val list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY)
            if (list.size > 0) {
                return true
            }
        }
        return false
    }
}
