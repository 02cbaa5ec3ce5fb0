package com.dalsatro.freevipvpn.start

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.dalsatro.freevipvpn.host.BillingStoreStandIn
import com.dalsatro.freevipvpn.host.ShadowNetworkStatsManager
import com.google.android.material.tabs.TabLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

/**
 * The host's part that Android does and Robolectric does not: installing the manifest's
 * ProcessLifecycleOwner initializer, binding the store's billing service (a stand-in), clearing the
 * per-app usage stand-in (which also publishes its service), setting the device's network, and starting each activity the app asks for, as the launcher and the system would.
 */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun prepare(): BillingStoreStandIn {
        ShadowNetworkStatsManager.reset()
        // ProcessLifecycleOwner is a JVM-wide singleton that outlives each test's application: give it a fresh process's state.
        val owner = ProcessLifecycleOwner.get()
        mapOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true)
            .forEach { (field, value) -> ReflectionHelpers.setField(owner, field, value) }
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "${app.packageName}.lifecycle-process")
        return BillingStoreStandIn.install(app)
    }

    /** Makes the active network one of the given transport (NetworkCapabilities.TRANSPORT_*), or none for null. */
    fun setNetwork(transport: Int?) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = transport?.let { ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addTransportType(it) } }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper for [ms] of its clock, in steps, letting background threads post back. */
    fun settle(ms: Long = 0, step: Long = 50) {
        var left = ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(minOf(step, left), TimeUnit.MILLISECONDS)
            Thread.sleep(5)
            left -= step
        } while (left > 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Settles the main looper in 50 ms steps, giving background threads time, until [cond] holds (at most 200 steps). */
    fun settleUntil(cond: () -> Boolean) = repeat(200) { if (!cond()) settle(50).also { Thread.sleep(20) } }

    /** Starts the next activity the app asked for, pausing and stopping [from]; null when there is none. */
    fun startNext(from: ActivityController<out Activity>?): ActivityController<out Activity>? {
        val intent = shadowOf(app).nextStartedActivity ?: return null
        from?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** The texts a user reads on the activity's window, in layout order. */
    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    fun show(activity: Activity) {
        println("screen: ${activity.javaClass.simpleName}")
        activity.findViewById<TabLayout>(com.dalsatro.freevipvpn.R.id.tabs)?.let { tabs ->
            println("  tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        }
        texts(activity).forEach { println("  $it") }
    }
}
