/*
 * Supplies report badge view models built from two providers, one for the brief engine service and
 * one for the badge store. Unlike the other factories here, get passes the providers themselves
 * rather than their values. The view model therefore decides when, and how often, each dependency
 * is fetched.
 */
package com.fentatro.app.ui;

import com.fentatro.app.data.brief.BriefEngineService;
import com.fentatro.app.data.brief.ReportBadgeStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ReportBadgeViewModel_Factory implements Factory<ReportBadgeViewModel> {
  private final Provider<BriefEngineService> briefEngineProvider;

  private final Provider<ReportBadgeStore> badgeStoreProvider;

  private ReportBadgeViewModel_Factory(Provider<BriefEngineService> briefEngineProvider,
      Provider<ReportBadgeStore> badgeStoreProvider) {
    this.briefEngineProvider = briefEngineProvider;
    this.badgeStoreProvider = badgeStoreProvider;
  }

  @Override
  public ReportBadgeViewModel get() {
    return newInstance(briefEngineProvider, badgeStoreProvider);
  }

  public static ReportBadgeViewModel_Factory create(
      Provider<BriefEngineService> briefEngineProvider,
      Provider<ReportBadgeStore> badgeStoreProvider) {
    return new ReportBadgeViewModel_Factory(briefEngineProvider, badgeStoreProvider);
  }

  /**
   * Parameters use the javax.inject Provider type, and the Dagger providers held by this factory
   * are passed in as that type.
   */
  public static ReportBadgeViewModel newInstance(
      javax.inject.Provider<BriefEngineService> briefEngine,
      javax.inject.Provider<ReportBadgeStore> badgeStore) {
    return new ReportBadgeViewModel(briefEngine, badgeStore);
  }
}
