package com.dalsatro.freevipvpn.utils.hotspot.preoreo

/**
 * One device connected to the access point, as read from the ARP table: its IP address, hardware
 * (MAC) address and the interface it was seen on. isReachable is true only when a reachability
 * check was asked for and the device answered it.
 */
class ClientScanResult(
    val ipAddr: String,
    val hWAddr: String,
    val device: String,
    val isReachable: Boolean
)
