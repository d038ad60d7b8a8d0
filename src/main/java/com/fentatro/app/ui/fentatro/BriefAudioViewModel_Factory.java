/*
 * Builds BriefAudioViewModel instances for the dependency graph: create stores two providers, and
 * each get call asks both, API service first and then context, and passes the results to
 * newInstance, which calls the constructor. Every get returns a new view model, and newInstance
 * lets callers that already hold both objects skip the providers.
 */
package com.fentatro.app.ui.fentatro;

import android.content.Context;

import com.fentatro.app.data.api.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BriefAudioViewModel_Factory implements Factory<BriefAudioViewModel> {
  private final Provider<ApiService> apiProvider;

  private final Provider<Context> contextProvider;

  private BriefAudioViewModel_Factory(Provider<ApiService> apiProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public BriefAudioViewModel get() {
    return newInstance(apiProvider.get(), contextProvider.get());
  }

  public static BriefAudioViewModel_Factory create(Provider<ApiService> apiProvider,
      Provider<Context> contextProvider) {
    return new BriefAudioViewModel_Factory(apiProvider, contextProvider);
  }

  public static BriefAudioViewModel newInstance(ApiService api, Context context) {
    return new BriefAudioViewModel(api, context);
  }
}
