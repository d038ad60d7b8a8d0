/*
 * Builds a ProfileAvatarRepository from five dependencies: an ApiService, a TokenStore,
 * AppPreferences, a ProfileAvatarStorage and a ProfileIdentityRepository. create() stores the five
 * providers, and get() resolves each of them once per call. The resolved values go to
 * newInstance(), which calls the constructor with the same argument order. Each get() therefore
 * yields a new ProfileAvatarRepository, while what each provider returns depends on how that type
 * is bound in the graph.
 */
package com.fentatro.app.data.profile;

import com.fentatro.app.data.api.ApiService;
import com.fentatro.app.data.auth.TokenStore;
import com.fentatro.app.data.prefs.AppPreferences;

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
public final class ProfileAvatarRepository_Factory implements Factory<ProfileAvatarRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private final Provider<ProfileAvatarStorage> storageProvider;

  private final Provider<ProfileIdentityRepository> profileIdentityRepositoryProvider;

  // The constructor is private, so create() is the only way to obtain a factory. It copies the
  // five providers one to one in declaration order, and that same order is used in create(),
  // newInstance() and the constructor call.
  private ProfileAvatarRepository_Factory(Provider<ApiService> apiProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<AppPreferences> appPreferencesProvider,
      Provider<ProfileAvatarStorage> storageProvider,
      Provider<ProfileIdentityRepository> profileIdentityRepositoryProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.appPreferencesProvider = appPreferencesProvider;
    this.storageProvider = storageProvider;
    this.profileIdentityRepositoryProvider = profileIdentityRepositoryProvider;
  }

  /**
   * Возвращает зависимость, созданную Dagger-графом.
   */
  @Override
  public ProfileAvatarRepository get() {
    // Arguments are evaluated left to right: api, token store, preferences, storage, then identity
    // repository. If, for example, the storage provider throws, the identity repository is never
    // requested and the exception propagates out of get().
    return newInstance(apiProvider.get(), tokenStoreProvider.get(), appPreferencesProvider.get(), storageProvider.get(), profileIdentityRepositoryProvider.get());
  }

  public static ProfileAvatarRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<AppPreferences> appPreferencesProvider,
      Provider<ProfileAvatarStorage> storageProvider,
      Provider<ProfileIdentityRepository> profileIdentityRepositoryProvider) {
    return new ProfileAvatarRepository_Factory(apiProvider, tokenStoreProvider, appPreferencesProvider, storageProvider, profileIdentityRepositoryProvider);
  }

  // Builds the repository from already-resolved objects with no providers involved. Adding or
  // reordering a dependency means changing this method, get() and create() together.
  public static ProfileAvatarRepository newInstance(ApiService api, TokenStore tokenStore,
      AppPreferences appPreferences, ProfileAvatarStorage storage,
      ProfileIdentityRepository profileIdentityRepository) {
    return new ProfileAvatarRepository(api, tokenStore, appPreferences, storage, profileIdentityRepository);
  }
}
