/*
 * Sets the keyStorage field of a BoostFragment from the stored Provider<KeyStorage>. One value is
 * requested per injectMembers call, and create builds the injector around the given provider.
 */
package com.dalsatro.freevipvpn.screen.boost;

import com.dalsatro.freevipvpn.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BoostFragment_MembersInjector implements MembersInjector<BoostFragment> {
  private final Provider<KeyStorage> keyStorageProvider;

  public BoostFragment_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<BoostFragment> create(Provider<KeyStorage> keyStorageProvider) {
    return new BoostFragment_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(BoostFragment instance) {
    // The provider is consulted only after this guard, so a null fragment throws without calling
    // get().
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyStorage = keyStorageProvider.get();
  }
}
