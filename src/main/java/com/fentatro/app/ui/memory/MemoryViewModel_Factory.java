/*
 * Builds MemoryViewModel instances for the Dagger graph from seven providers: the memory, chat,
 * profile, integration suggestion and open loop repositories, an Android Context and the token
 * store. create stores the providers once. Each get call draws one value from every provider, in
 * constructor order, and hands them to newInstance, which calls the constructor directly. Nothing
 * is shared between calls except the providers themselves, so any reuse of a dependency comes from
 * its own binding.
 */
package com.fentatro.app.ui.memory;

import android.content.Context;

import com.fentatro.app.data.auth.TokenStore;
import com.fentatro.app.data.chat.ChatRepository;
import com.fentatro.app.data.integrations.IntegrationSuggestionRepository;
import com.fentatro.app.data.loops.OpenLoopRepository;
import com.fentatro.app.data.memory.MemoryRepository;
import com.fentatro.app.data.profile.ProfileRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoryViewModel_Factory implements Factory<MemoryViewModel> {
  private final Provider<MemoryRepository> repositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  /**
   * The Context arrives through a provider like every other dependency; which Context it is
   * depends on its binding, not on this factory.
   */
  private final Provider<Context> contextProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<IntegrationSuggestionRepository> integrationsRepositoryProvider;

  private final Provider<OpenLoopRepository> openLoopRepositoryProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private MemoryViewModel_Factory(Provider<MemoryRepository> repositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider, Provider<Context> contextProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<IntegrationSuggestionRepository> integrationsRepositoryProvider,
      Provider<OpenLoopRepository> openLoopRepositoryProvider,
      Provider<TokenStore> tokenStoreProvider) {
    this.repositoryProvider = repositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.contextProvider = contextProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.integrationsRepositoryProvider = integrationsRepositoryProvider;
    this.openLoopRepositoryProvider = openLoopRepositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public MemoryViewModel get() {
    // The seven values are passed by position in constructor order. If the constructor's
    // parameters are reordered, this call and newInstance must change with them.
    return newInstance(repositoryProvider.get(), chatRepositoryProvider.get(), contextProvider.get(), profileRepositoryProvider.get(), integrationsRepositoryProvider.get(), openLoopRepositoryProvider.get(), tokenStoreProvider.get());
  }

  public static MemoryViewModel_Factory create(Provider<MemoryRepository> repositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider, Provider<Context> contextProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<IntegrationSuggestionRepository> integrationsRepositoryProvider,
      Provider<OpenLoopRepository> openLoopRepositoryProvider,
      Provider<TokenStore> tokenStoreProvider) {
    return new MemoryViewModel_Factory(repositoryProvider, chatRepositoryProvider, contextProvider, profileRepositoryProvider, integrationsRepositoryProvider, openLoopRepositoryProvider, tokenStoreProvider);
  }

  /**
   * Static entry point that needs no providers, for callers that already hold all seven
   * dependencies.
   */
  public static MemoryViewModel newInstance(MemoryRepository repository,
      ChatRepository chatRepository, Context context, ProfileRepository profileRepository,
      IntegrationSuggestionRepository integrationsRepository,
      OpenLoopRepository openLoopRepository, TokenStore tokenStore) {
    return new MemoryViewModel(repository, chatRepository, context, profileRepository, integrationsRepository, openLoopRepository, tokenStore);
  }
}
