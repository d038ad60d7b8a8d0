/*
 * Builds AlertsViewModel from a single ApiService provider. get resolves the service on every call
 * and passes it to newInstance, so each call returns a separate view model.
 */
package com.fentatro.app.ui.reminders;

import com.fentatro.app.data.api.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlertsViewModel_Factory implements Factory<AlertsViewModel> {
  private final Provider<ApiService> apiProvider;

  private AlertsViewModel_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public AlertsViewModel get() {
    return newInstance(apiProvider.get());
  }

  public static AlertsViewModel_Factory create(Provider<ApiService> apiProvider) {
    return new AlertsViewModel_Factory(apiProvider);
  }

  public static AlertsViewModel newInstance(ApiService api) {
    return new AlertsViewModel(api);
  }
}
