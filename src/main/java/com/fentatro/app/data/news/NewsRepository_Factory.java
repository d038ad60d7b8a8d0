/*
 * Assembles a NewsRepository from three dependencies: an ApiService, an AuthTokenStore and an
 * InternetNewsRepository. create() stores the three providers without touching them. get()
 * resolves all three and forwards the values to newInstance(), which passes them straight to the
 * constructor in the same order.
 */
package com.fentatro.app.data.news;

import com.fentatro.app.data.api.ApiService;
import com.fentatro.app.data.auth.AuthTokenStore;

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
public final class NewsRepository_Factory implements Factory<NewsRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<InternetNewsRepository> internetNewsRepositoryProvider;

  private NewsRepository_Factory(Provider<ApiService> apiProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<InternetNewsRepository> internetNewsRepositoryProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.internetNewsRepositoryProvider = internetNewsRepositoryProvider;
  }

  /**
   * Возвращает зависимость, созданную Dagger-графом.
   */
  @Override
  public NewsRepository get() {
    // Java evaluates arguments left to right, so the providers are asked in the order api, token
    // store, internet news. If one throws, the later ones are not called and no NewsRepository is
    // built.
    return newInstance(apiProvider.get(), tokenStoreProvider.get(), internetNewsRepositoryProvider.get());
  }

  public static NewsRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<InternetNewsRepository> internetNewsRepositoryProvider) {
    return new NewsRepository_Factory(apiProvider, tokenStoreProvider, internetNewsRepositoryProvider);
  }

  // This lets a caller build the repository from ready objects, skipping providers entirely.
  public static NewsRepository newInstance(ApiService api, AuthTokenStore tokenStore,
      InternetNewsRepository internetNewsRepository) {
    return new NewsRepository(api, tokenStore, internetNewsRepository);
  }
}
