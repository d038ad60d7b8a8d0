/*
 * Builds a ProfileIdentityRepository from an ApiService, a TokenStore and a ProfileRepository.
 * Resolving get() therefore also requires a ProfileRepository to be available in the graph.
 * create() stores the providers, and get() resolves them in order and forwards the values to
 * newInstance(), which calls the constructor.
 */
package com.fentatro.app.data.profile;

import com.fentatro.app.data.api.ApiService;
import com.fentatro.app.data.auth.TokenStore;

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
public final class ProfileIdentityRepository_Factory implements Factory<ProfileIdentityRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  // The provider is held unresolved, so creating this factory does not cause a ProfileRepository
  // to be built; that happens only inside get().
  private final Provider<ProfileRepository> profileRepositoryProvider;

  private ProfileIdentityRepository_Factory(Provider<ApiService> apiProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<ProfileRepository> profileRepositoryProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
  }

  /**
   * Возвращает зависимость, созданную Dagger-графом.
   */
  @Override
  public ProfileIdentityRepository get() {
    // Providers are asked left to right: api, token store, then profile repository. A failure in
    // an earlier provider stops the later ones from being asked.
    return newInstance(apiProvider.get(), tokenStoreProvider.get(), profileRepositoryProvider.get());
  }

  public static ProfileIdentityRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<ProfileRepository> profileRepositoryProvider) {
    return new ProfileIdentityRepository_Factory(apiProvider, tokenStoreProvider, profileRepositoryProvider);
  }

  // Builds the repository directly from plain objects, bypassing the providers.
  public static ProfileIdentityRepository newInstance(ApiService api, TokenStore tokenStore,
      ProfileRepository profileRepository) {
    return new ProfileIdentityRepository(api, tokenStore, profileRepository);
  }
}
