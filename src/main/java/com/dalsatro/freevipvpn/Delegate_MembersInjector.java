/*
 * Fills the keyStorage field of a Delegate from a KeyStorage provider; DaggerAppComponent builds
 * one through create and calls injectMembers when a Delegate is injected.
 */
package com.dalsatro.freevipvpn;

import com.dalsatro.freevipvpn.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Delegate_MembersInjector implements MembersInjector<Delegate> {
  private final Provider<KeyStorage> keyStorageProvider;

  public Delegate_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<Delegate> create(Provider<KeyStorage> keyStorageProvider) {
    return new Delegate_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(Delegate instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // A fresh get on each call, but the component passes a DoubleCheck provider, so the same
    // KeyStorage comes back.
    instance.keyStorage = keyStorageProvider.get();
  }
}
