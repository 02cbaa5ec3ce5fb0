/*
 * Writes a KeyStorage obtained from the stored provider into a SettingsFragment's keyStorage field
 * on each injectMembers call. The static create factory only forwards the provider to the
 * constructor.
 */
package com.dalsatro.freevipvpn.screen.settings;

import com.dalsatro.freevipvpn.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsFragment_MembersInjector implements MembersInjector<SettingsFragment> {
  private final Provider<KeyStorage> keyStorageProvider;

  public SettingsFragment_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<SettingsFragment> create(Provider<KeyStorage> keyStorageProvider) {
    return new SettingsFragment_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(SettingsFragment instance) {
    // A null fragment throws NullPointerException here; otherwise exactly one get() call feeds the
    // assignment below.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyStorage = keyStorageProvider.get();
  }
}
