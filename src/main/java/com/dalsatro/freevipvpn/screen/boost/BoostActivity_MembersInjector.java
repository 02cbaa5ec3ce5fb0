/*
 * Fills BoostActivity's keyStorage field by asking the provider stored at construction for a value
 * each time injectMembers runs. create is a static factory that wraps the same constructor.
 */
package com.dalsatro.freevipvpn.screen.boost;

import com.dalsatro.freevipvpn.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BoostActivity_MembersInjector implements MembersInjector<BoostActivity> {
  private final Provider<KeyStorage> keyStorageProvider;

  public BoostActivity_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<BoostActivity> create(Provider<KeyStorage> keyStorageProvider) {
    return new BoostActivity_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(BoostActivity instance) {
    // Null check comes first; passing null throws NullPointerException and leaves the provider
    // unused.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyStorage = keyStorageProvider.get();
  }
}
