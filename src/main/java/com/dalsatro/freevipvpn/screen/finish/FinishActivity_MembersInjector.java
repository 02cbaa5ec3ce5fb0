/*
 * Gives FinishActivity its keyStorage by calling get() on the Provider<KeyStorage> kept from
 * construction, once per injectMembers call. create is a static shortcut for the constructor.
 */
package com.dalsatro.freevipvpn.screen.finish;

import com.dalsatro.freevipvpn.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FinishActivity_MembersInjector implements MembersInjector<FinishActivity> {
  private final Provider<KeyStorage> keyStorageProvider;

  public FinishActivity_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<FinishActivity> create(Provider<KeyStorage> keyStorageProvider) {
    return new FinishActivity_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(FinishActivity instance) {
    // Rejects a null activity with NullPointerException before any value is fetched or assigned.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyStorage = keyStorageProvider.get();
  }
}
