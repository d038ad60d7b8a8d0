/*
 * Builds a ProfileRepository from a ProfileDao, a Gson instance, a TokenStore and an
 * AccountDataMutationGate. create() wraps the four providers in a new factory, and get() resolves
 * all four on each call. newInstance() takes the resolved values and passes them to the
 * constructor in the same order, so each get() yields a new ProfileRepository.
 */
package com.fentatro.app.data.profile;

import com.fentatro.app.data.auth.AccountDataMutationGate;
import com.fentatro.app.data.auth.TokenStore;
import com.fentatro.app.data.chat.entities.ProfileDao;
import com.google.gson.Gson;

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
public final class ProfileRepository_Factory implements Factory<ProfileRepository> {
  private final Provider<ProfileDao> daoProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<AccountDataMutationGate> accountDataMutationGateProvider;

  // The four providers are stored unchanged; none is resolved until get().
  private ProfileRepository_Factory(Provider<ProfileDao> daoProvider, Provider<Gson> gsonProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<AccountDataMutationGate> accountDataMutationGateProvider) {
    this.daoProvider = daoProvider;
    this.gsonProvider = gsonProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.accountDataMutationGateProvider = accountDataMutationGateProvider;
  }

  /**
   * Возвращает зависимость, созданную Dagger-графом.
   */
  @Override
  public ProfileRepository get() {
    // Evaluation runs left to right: dao, Gson, token store, then mutation gate. If, for example,
    // the Gson provider throws, neither the token store nor the gate is requested.
    return newInstance(daoProvider.get(), gsonProvider.get(), tokenStoreProvider.get(), accountDataMutationGateProvider.get());
  }

  public static ProfileRepository_Factory create(Provider<ProfileDao> daoProvider,
      Provider<Gson> gsonProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<AccountDataMutationGate> accountDataMutationGateProvider) {
    return new ProfileRepository_Factory(daoProvider, gsonProvider, tokenStoreProvider, accountDataMutationGateProvider);
  }

  // Accepts ready objects, which allows a ProfileRepository to be built without any providers.
  public static ProfileRepository newInstance(ProfileDao dao, Gson gson, TokenStore tokenStore,
      AccountDataMutationGate accountDataMutationGate) {
    return new ProfileRepository(dao, gson, tokenStore, accountDataMutationGate);
  }
}
