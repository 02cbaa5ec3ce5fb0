/*
 * Sets SubscribeActivity's keyStorage from a stored Provider<KeyStorage>, either through
 * injectMembers on an injector made by create or the constructor, or through the static
 * injectKeyStorage with a provider passed in.
 */
package com.dalsatro.freevipvpn.screen.subscribe;

import com.dalsatro.freevipvpn.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SubscribeActivity_MembersInjector implements MembersInjector<SubscribeActivity> {
  private final Provider<KeyStorage> keyStorageProvider;

  public SubscribeActivity_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<SubscribeActivity> create(Provider<KeyStorage> keyStorageProvider) {
    return new SubscribeActivity_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(SubscribeActivity instance) {
    // The instance method rejects null before calling the provider.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyStorage = keyStorageProvider.get();
  }

  /**
   * Has no null check, so a null instance throws NullPointerException only at the field write,
   * after get() has already run.
   */
  public static void injectKeyStorage(SubscribeActivity instance,
      Provider<KeyStorage> keyStorageProvider) {
    instance.keyStorage = keyStorageProvider.get();
  }
}
