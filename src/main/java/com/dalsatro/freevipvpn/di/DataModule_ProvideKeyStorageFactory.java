/*
 * Adapts DataModule.provideKeyStorage to Dagger's Factory: each get reads the Context provider,
 * hands that Context to the module and rejects a null result. DaggerAppComponent wraps it in
 * DoubleCheck, so this normally runs once per component.
 */
package com.dalsatro.freevipvpn.di;

import android.content.Context;

import com.dalsatro.freevipvpn.repository.KeyStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataModule_ProvideKeyStorageFactory implements Factory<KeyStorage> {
  private final DataModule module;

  private final Provider<Context> contextProvider;

  public DataModule_ProvideKeyStorageFactory(DataModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public KeyStorage get() {
    // A null from provideKeyStorage throws NullPointerException with this message instead of being
    // injected.
    return Preconditions.checkNotNull(module.provideKeyStorage(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<KeyStorage> create(DataModule module, Provider<Context> contextProvider) {
    return new DataModule_ProvideKeyStorageFactory(module, contextProvider);
  }
}
