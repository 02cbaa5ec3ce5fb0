/*
 * Supplies a Context by calling the held module's provideContext on each get; create builds the
 * factory around a module.
 */
package com.dalsatro.freevipvpn.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Creates the Context through DataModule.provideContext.
 */
public final class DataModule_ProvideContextFactory implements Factory<Context> {
  private final DataModule module;

  public DataModule_ProvideContextFactory(DataModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    // A null from provideContext throws here at once instead of reaching whoever asked for the
    // Context.
    return Preconditions.checkNotNull(module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(DataModule module) {
    return new DataModule_ProvideContextFactory(module);
  }
}
