/*
 * Supplies the AccountScopedWorkCanceller binding by giving a BriefSnapshotWorkController to
 * AppModule.INSTANCE, the Kotlin object that holds the provider methods. get() first fetches the
 * controller, and then the static method calls the module and checks its result.
 */
package com.fentatro.app.di;

import com.fentatro.app.domain.brief.AccountScopedWorkCanceller;
import com.fentatro.app.domain.brief.BriefSnapshotWorkController;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls AppModule.provideAccountScopedWorkCanceller on every get(), reading controller fresh from the providers each time.
 */
public final class AppModule_ProvideAccountScopedWorkCancellerFactory implements Factory<AccountScopedWorkCanceller> {
  /**
   * Set once in the constructor and the factory's only state, so the factory never holds a
   * canceller it has made.
   */
  private final Provider<BriefSnapshotWorkController> controllerProvider;

  private AppModule_ProvideAccountScopedWorkCancellerFactory(Provider<BriefSnapshotWorkController> controllerProvider) {
    this.controllerProvider = controllerProvider;
  }

  @Override
  public AccountScopedWorkCanceller get() {
    // The controller is fetched before the module runs, so an exception from its provider stops
    // get() before the module method is called.
    return provideAccountScopedWorkCanceller(controllerProvider.get());
  }

  public static AppModule_ProvideAccountScopedWorkCancellerFactory create(Provider<BriefSnapshotWorkController> controllerProvider) {
    return new AppModule_ProvideAccountScopedWorkCancellerFactory(controllerProvider);
  }

  public static AccountScopedWorkCanceller provideAccountScopedWorkCanceller(BriefSnapshotWorkController controller) {
    // If the module returns null, checkNotNullFromProvides throws NullPointerException instead of
    // letting null be injected.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAccountScopedWorkCanceller(controller));
  }
}
