/*
 * Assigns MainActivity's keyStorage field from a Provider<KeyStorage> held since construction. The
 * static create factory and the constructor only store that provider, and each injectMembers call
 * fetches a value from it.
 */
package com.dalsatro.freevipvpn.screen;

import com.dalsatro.freevipvpn.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<KeyStorage> keyStorageProvider;

  public MainActivity_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<KeyStorage> keyStorageProvider) {
    return new MainActivity_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // A null target is rejected before the provider is asked for anything, so get() runs only when
    // there is a field to fill.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyStorage = keyStorageProvider.get();
  }
}
