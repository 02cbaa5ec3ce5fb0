package com.dalsatro.freevipvpn.utils.hotspot.oreo

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.RequiresApi

/**
 * Starts and stops the Wi-Fi hotspot through the platform's tethering (API 26 and up), reporting
 * the outcome of a start through MyOnStartTetheringCallback.
 */
@RequiresApi(Build.VERSION_CODES.O)
class MyOreoWifiManager(context: Context) {

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // The platform answers on this handler, so the callback runs on the main thread.
    private val handler = Handler(Looper.getMainLooper())

    fun startTethering(callback: MyOnStartTetheringCallback) {
        try {
            val platformCallback = object : ConnectivityManager.OnStartTetheringCallback() {
                override fun onTetheringStarted() {
                    callback.onTetheringStarted()
                }

                override fun onTetheringFailed() {
                    callback.onTetheringFailed()
                }
            }
            connectivityManager.startTethering(
                ConnectivityManager.TETHERING_WIFI,
                false,
                platformCallback,
                handler
            )
        } catch (e: Exception) {
            // The platform refused the call (for example a missing privilege).
            Log.e(TAG, "startTethering failed", e)
            callback.onTetheringFailed()
        } catch (e: LinkageError) {
            // The platform does not offer the tethering call to this app.
            Log.e(TAG, "startTethering is not available", e)
            callback.onTetheringFailed()
        }
    }

    fun stopTethering() {
        try {
            connectivityManager.stopTethering(ConnectivityManager.TETHERING_WIFI)
        } catch (e: Exception) {
            Log.e(TAG, "stopTethering failed", e)
        } catch (e: LinkageError) {
            Log.e(TAG, "stopTethering is not available", e)
        }
    }

    companion object {
        private const val TAG = "MyOreoWifiManager"
    }
}
