/*
 * Holds one installed app's label, info, selection flag and data usage.
 */
package com.dalsatro.freevipvpn.model

import android.content.pm.ApplicationInfo

class App (val name: String, val applicationInfo: ApplicationInfo, var isChecked: Boolean, val dataUsage: Long)
