/*
 * Sets a WifiScanFragment's keyStorage field from the KeyStorage provider given at construction;
 * create is the static way to build it.
 */
package com.dalsatro.freevipvpn.screen.wifi_scan;

import com.dalsatro.freevipvpn.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WifiScanFragment_MembersInjector implements MembersInjector<WifiScanFragment> {
  private final Provider<KeyStorage> keyStorageProvider;

  public WifiScanFragment_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<WifiScanFragment> create(Provider<KeyStorage> keyStorageProvider) {
    return new WifiScanFragment_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(WifiScanFragment instance) {
    // Passing a null fragment throws a NullPointerException before the provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is called on every injection, so sharing of one KeyStorage between fragments
    // depends on the provider.
    instance.keyStorage = keyStorageProvider.get();
  }
}
