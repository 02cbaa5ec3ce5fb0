/*
 * Wires the app's dependency graph: a Builder collects an Application and a DataModule, build
 * checks that both were set, and the constructor runs initialize once to create the shared
 * providers and one members injector per injectable type. The Context and KeyStorage providers are
 * each wrapped in DoubleCheck, so later gets return the first instance made. Every injector shares
 * that KeyStorage provider, so all injected Delegate, activity and fragment objects from one
 * component hold the same KeyStorage. Each inject method only forwards to its matching injector.
 */
package com.dalsatro.freevipvpn.di;

import android.app.Application;
import android.content.Context;

import com.dalsatro.freevipvpn.Delegate;
import com.dalsatro.freevipvpn.Delegate_MembersInjector;
import com.dalsatro.freevipvpn.repository.KeyStorage;
import com.dalsatro.freevipvpn.screen.MainActivity;
import com.dalsatro.freevipvpn.screen.MainActivity_MembersInjector;
import com.dalsatro.freevipvpn.screen.boost.BoostActivity;
import com.dalsatro.freevipvpn.screen.boost.BoostActivity_MembersInjector;
import com.dalsatro.freevipvpn.screen.boost.BoostFragment;
import com.dalsatro.freevipvpn.screen.boost.BoostFragment_MembersInjector;
import com.dalsatro.freevipvpn.screen.finish.FinishActivity;
import com.dalsatro.freevipvpn.screen.finish.FinishActivity_MembersInjector;
import com.dalsatro.freevipvpn.screen.reopen.ReopenActivity;
import com.dalsatro.freevipvpn.screen.reopen.ReopenActivity_MembersInjector;
import com.dalsatro.freevipvpn.screen.settings.SettingsFragment;
import com.dalsatro.freevipvpn.screen.settings.SettingsFragment_MembersInjector;
import com.dalsatro.freevipvpn.screen.splash.SplashActivity;
import com.dalsatro.freevipvpn.screen.splash.SplashActivity_MembersInjector;
import com.dalsatro.freevipvpn.screen.subscribe.SubscribeActivity;
import com.dalsatro.freevipvpn.screen.subscribe.SubscribeActivity_MembersInjector;
import com.dalsatro.freevipvpn.screen.wifi_scan.WifiScanActivity;
import com.dalsatro.freevipvpn.screen.wifi_scan.WifiScanActivity_MembersInjector;
import com.dalsatro.freevipvpn.screen.wifi_scan.WifiScanFragment;
import com.dalsatro.freevipvpn.screen.wifi_scan.WifiScanFragment_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Memoized Context source built from the DataModule; the KeyStorage provider reads from it.
   */
  private Provider<Context> provideContextProvider;

  /**
   * One memoized KeyStorage shared by every members injector below; the first get creates it from
   * the Context provider.
   */
  private Provider<KeyStorage> provideKeyStorageProvider;

  /**
   * One injector per target type; each is built in initialize from provideKeyStorageProvider and
   * used only by the matching inject overload.
   */
  private MembersInjector<Delegate> delegateMembersInjector;

  private MembersInjector<MainActivity> mainActivityMembersInjector;

  private MembersInjector<WifiScanFragment> wifiScanFragmentMembersInjector;

  private MembersInjector<WifiScanActivity> wifiScanActivityMembersInjector;

  private MembersInjector<SplashActivity> splashActivityMembersInjector;

  private MembersInjector<FinishActivity> finishActivityMembersInjector;

  private MembersInjector<ReopenActivity> reopenActivityMembersInjector;

  private MembersInjector<SettingsFragment> settingsFragmentMembersInjector;

  private MembersInjector<BoostFragment> boostFragmentMembersInjector;

  private MembersInjector<BoostActivity> boostActivityMembersInjector;

  private MembersInjector<SubscribeActivity> subscribeActivityMembersInjector;

  /**
   * Private so that instances come only from Builder.build, which has already checked that both
   * inputs are present.
   */
  private DaggerAppComponent(Builder builder) {
    initialize(builder);

  }

  /**
   * Callers chain withApplication and dataModule on the returned builder, then call build.
   */
  public static AppComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: the Context provider must exist before the KeyStorage provider that captures
   * it, and that one before the injectors that capture it; assigning out of order would capture
   * null.
   */
  private void initialize(final Builder builder) {
    // DoubleCheck caches the first value, so the DataModule is asked for its Context at most once
    // per component.
    this.provideContextProvider = DoubleCheck.provider(DataModule_ProvideContextFactory.create(builder.dataModule));

    // Nothing is created yet; the first injection triggers provideKeyStorage, and later injections
    // reuse that same KeyStorage.
    this.provideKeyStorageProvider = DoubleCheck.provider(DataModule_ProvideKeyStorageFactory.create(builder.dataModule, provideContextProvider));

    this.delegateMembersInjector = Delegate_MembersInjector.create(provideKeyStorageProvider);

    this.mainActivityMembersInjector = MainActivity_MembersInjector.create(provideKeyStorageProvider);

    this.wifiScanFragmentMembersInjector = WifiScanFragment_MembersInjector.create(provideKeyStorageProvider);

    this.wifiScanActivityMembersInjector = WifiScanActivity_MembersInjector.create(provideKeyStorageProvider);

    this.splashActivityMembersInjector = SplashActivity_MembersInjector.create(provideKeyStorageProvider);

    this.finishActivityMembersInjector = FinishActivity_MembersInjector.create(provideKeyStorageProvider);

    this.reopenActivityMembersInjector = ReopenActivity_MembersInjector.create(provideKeyStorageProvider);

    this.settingsFragmentMembersInjector = SettingsFragment_MembersInjector.create(provideKeyStorageProvider);

    this.boostFragmentMembersInjector = BoostFragment_MembersInjector.create(provideKeyStorageProvider);

    this.boostActivityMembersInjector = BoostActivity_MembersInjector.create(provideKeyStorageProvider);

    this.subscribeActivityMembersInjector = SubscribeActivity_MembersInjector.create(provideKeyStorageProvider);
  }

  /**
   * Passing null here makes Delegate_MembersInjector throw NullPointerException before any field
   * is set.
   */
  @Override
  public void inject(Delegate app) {
    delegateMembersInjector.injectMembers(app);
  }

  @Override
  public void inject(MainActivity mainActivity) {
    mainActivityMembersInjector.injectMembers(mainActivity);
  }

  @Override
  public void inject(WifiScanFragment wifiScanFragment) {
    wifiScanFragmentMembersInjector.injectMembers(wifiScanFragment);
  }

  @Override
  public void inject(WifiScanActivity wifiScanActivity) {
    wifiScanActivityMembersInjector.injectMembers(wifiScanActivity);
  }

  @Override
  public void inject(SplashActivity splashActivity) {
    splashActivityMembersInjector.injectMembers(splashActivity);
  }

  @Override
  public void inject(FinishActivity finishActivity) {
    finishActivityMembersInjector.injectMembers(finishActivity);
  }

  @Override
  public void inject(ReopenActivity reopenActivity) {
    reopenActivityMembersInjector.injectMembers(reopenActivity);
  }

  @Override
  public void inject(SettingsFragment settingsFragment) {
    settingsFragmentMembersInjector.injectMembers(settingsFragment);
  }

  @Override
  public void inject(BoostFragment boostFragment) {
    boostFragmentMembersInjector.injectMembers(boostFragment);
  }

  @Override
  public void inject(BoostActivity boostActivity) {
    boostActivityMembersInjector.injectMembers(boostActivity);
  }

  @Override
  public void inject(SubscribeActivity subscribeActivity) {
    subscribeActivityMembersInjector.injectMembers(subscribeActivity);
  }

  /**
   * Setters reject null at once and return this for chaining; build rejects any input that was
   * never set.
   */
  private static final class Builder implements AppComponent.Builder {
    private Application withApplication;

    private DataModule dataModule;

    private Builder() {
    }

    @Override
    public Builder withApplication(Application application) {
      // Preconditions.checkNotNull throws NullPointerException on null, so a null Application
      // fails here rather than at build.
      this.withApplication = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public Builder dataModule(DataModule dataModule) {
      this.dataModule = Preconditions.checkNotNull(dataModule);
      return this;
    }

    @Override
    public AppComponent build() {
      // DataModule is checked first, so when both inputs are missing the message names DataModule.
      if (dataModule == null) {
        throw new IllegalStateException(DataModule.class.getCanonicalName() + " must be set");
      }
      if (withApplication == null) {
        throw new IllegalStateException(Application.class.getCanonicalName() + " must be set");
      }
      // Calling build again yields a separate component with new providers, so KeyStorage is
      // requested from the DataModule afresh.
      return new DaggerAppComponent(this);
    }
  }
}
