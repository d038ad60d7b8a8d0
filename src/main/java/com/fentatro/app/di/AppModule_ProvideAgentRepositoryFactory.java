/*
 * Exposes a BackendAgentRepository as the AgentRepository binding. get() asks repositoryProvider
 * for the concrete repository, passes it to AppModule.INSTANCE.provideAgentRepository and returns
 * the result after a null check.
 */
package com.fentatro.app.di;

import com.fentatro.app.data.agent.AgentRepository;
import com.fentatro.app.data.agent.BackendAgentRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls AppModule.provideAgentRepository on every get(), reading repository fresh from the providers each time.
 */
public final class AppModule_ProvideAgentRepositoryFactory implements Factory<AgentRepository> {
  /**
   * Final and the only field, so get() keeps nothing between calls.
   */
  private final Provider<BackendAgentRepository> repositoryProvider;

  private AppModule_ProvideAgentRepositoryFactory(Provider<BackendAgentRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public AgentRepository get() {
    return provideAgentRepository(repositoryProvider.get());
  }

  public static AppModule_ProvideAgentRepositoryFactory create(Provider<BackendAgentRepository> repositoryProvider) {
    return new AppModule_ProvideAgentRepositoryFactory(repositoryProvider);
  }

  public static AgentRepository provideAgentRepository(BackendAgentRepository repository) {
    // Dagger's checkNotNullFromProvides throws NullPointerException if the module method returns
    // null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAgentRepository(repository));
  }
}
