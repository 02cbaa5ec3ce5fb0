/*
 * Fills the keyStorage field of a WifiScanActivity from the held KeyStorage provider; create
 * builds the injector around that provider.
 */
package com.dalsatro.freevipvpn.screen.wifi_scan;

import com.dalsatro.freevipvpn.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WifiScanActivity_MembersInjector implements MembersInjector<WifiScanActivity> {
  private final Provider<KeyStorage> keyStorageProvider;

  public WifiScanActivity_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<WifiScanActivity> create(Provider<KeyStorage> keyStorageProvider) {
    return new WifiScanActivity_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(WifiScanActivity instance) {
    // A null instance fails here with a clear NullPointerException.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection asks the provider anew, so whether activities share one KeyStorage is up to
    // the provider.
    instance.keyStorage = keyStorageProvider.get();
  }
}
