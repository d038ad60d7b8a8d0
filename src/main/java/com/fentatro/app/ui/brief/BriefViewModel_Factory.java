/*
 * Builds a brief view model from one brief engine service. get fetches the service from its
 * provider and constructs a new view model on each call.
 */
package com.fentatro.app.ui.brief;

import com.fentatro.app.data.brief.BriefEngineService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BriefViewModel_Factory implements Factory<BriefViewModel> {
  private final Provider<BriefEngineService> briefEngineProvider;

  private BriefViewModel_Factory(Provider<BriefEngineService> briefEngineProvider) {
    this.briefEngineProvider = briefEngineProvider;
  }

  @Override
  public BriefViewModel get() {
    return newInstance(briefEngineProvider.get());
  }

  public static BriefViewModel_Factory create(Provider<BriefEngineService> briefEngineProvider) {
    return new BriefViewModel_Factory(briefEngineProvider);
  }

  /**
   * Usable without the factory when a brief engine service is already at hand.
   */
  public static BriefViewModel newInstance(BriefEngineService briefEngine) {
    return new BriefViewModel(briefEngine);
  }
}
