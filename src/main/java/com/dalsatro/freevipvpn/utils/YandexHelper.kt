/*
 * Sends analytics events through YandexMetrica. Screen, ad and subscribe reports wrap the text as
 * one JSON key with value "1", as in {"X": "1"}, while notification reports pass the text
 * unchanged.
 */
package com.dalsatro.freevipvpn.utils

import com.yandex.metrica.YandexMetrica

object YandexHelper {

	val INTER = "Interstitial Ad Opened"
	val NATIVE = "Native Ad Opened"

	fun reportScreen(screen: String) {
		YandexMetrica.reportEvent("Screen", "{\"$screen\": \"1\"}")
	}

	fun reportAd(ad: String) {
		YandexMetrica.reportEvent("Ad", "{\"$ad\": \"1\"}")
	}

	fun reportNotification(event: String) {
		YandexMetrica.reportEvent("Notification", event)
	}

	fun reportSubscribe(result: String) {
		YandexMetrica.reportEvent("Subscribe", "{\"$result\": \"1\"}")
	}
}
