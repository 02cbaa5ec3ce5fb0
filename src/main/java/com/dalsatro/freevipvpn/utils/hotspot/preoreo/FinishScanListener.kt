package com.dalsatro.freevipvpn.utils.hotspot.preoreo

/**
 * Receives the result of WifiApManager.getClientList on the main thread.
 */
interface FinishScanListener {
    fun onFinishScan(clients: ArrayList<ClientScanResult>)
}
