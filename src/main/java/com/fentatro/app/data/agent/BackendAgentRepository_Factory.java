/*
 * Builds BackendAgentRepository instances from a HubRepository. get() asks the stored provider for
 * a HubRepository on each call and passes it to newInstance, so every get() constructs a new
 * repository.
 */
package com.fentatro.app.data.agent;

import com.fentatro.app.data.hub.HubRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BackendAgentRepository_Factory implements Factory<BackendAgentRepository> {
  private final Provider<HubRepository> hubRepositoryProvider;

  private BackendAgentRepository_Factory(Provider<HubRepository> hubRepositoryProvider) {
    this.hubRepositoryProvider = hubRepositoryProvider;
  }

  @Override
  public BackendAgentRepository get() {
    return newInstance(hubRepositoryProvider.get());
  }

  public static BackendAgentRepository_Factory create(
      Provider<HubRepository> hubRepositoryProvider) {
    return new BackendAgentRepository_Factory(hubRepositoryProvider);
  }

  /**
   * Static, so a caller that already holds a HubRepository can build the repository without going
   * through a provider.
   */
  public static BackendAgentRepository newInstance(HubRepository hubRepository) {
    return new BackendAgentRepository(hubRepository);
  }
}
