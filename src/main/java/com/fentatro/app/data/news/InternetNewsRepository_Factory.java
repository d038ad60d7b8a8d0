/*
 * Builds InternetNewsRepository objects for the Dagger graph from a single dependency, a
 * NewsPreviewImageRepository reached through a Provider. create() wraps that provider in a new
 * factory. get() pulls one value from the provider on each call and hands it to newInstance(),
 * which only calls the constructor.
 */
package com.fentatro.app.data.news;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Фабрика/провайдер для построения зависимостей, созданных через DI.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class InternetNewsRepository_Factory implements Factory<InternetNewsRepository> {
  // The provider is kept rather than resolved here, so no NewsPreviewImageRepository is requested
  // until get() runs.
  private final Provider<NewsPreviewImageRepository> previewImageRepositoryProvider;

  private InternetNewsRepository_Factory(
      Provider<NewsPreviewImageRepository> previewImageRepositoryProvider) {
    this.previewImageRepositoryProvider = previewImageRepositoryProvider;
  }

  /**
   * Возвращает зависимость, созданную Dagger-графом.
   */
  @Override
  public InternetNewsRepository get() {
    return newInstance(previewImageRepositoryProvider.get());
  }

  public static InternetNewsRepository_Factory create(
      Provider<NewsPreviewImageRepository> previewImageRepositoryProvider) {
    return new InternetNewsRepository_Factory(previewImageRepositoryProvider);
  }

  public static InternetNewsRepository newInstance(NewsPreviewImageRepository previewImageRepository) {
    return new InternetNewsRepository(previewImageRepository);
  }
}
