/*
 * Builds SessionListViewModel instances from seven providers: a Context, the chat and project
 * repositories, and four stores for response progress, tokens, pending-chat recovery and draft
 * summaries. create only stores the providers. Each get call resolves all seven and passes the
 * results to newInstance, which forwards them to the constructor.
 */
package com.fentatro.app.ui.sessions;

import android.content.Context;

import com.fentatro.app.data.auth.TokenStore;
import com.fentatro.app.data.chat.ChatDraftSummaryStore;
import com.fentatro.app.data.chat.ChatRepository;
import com.fentatro.app.data.chat.ChatResponseProgressStore;
import com.fentatro.app.data.chat.PendingChatRecoveryStore;
import com.fentatro.app.data.projects.ProjectRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SessionListViewModel_Factory implements Factory<SessionListViewModel> {
  /**
   * Providers are held rather than values, so every get call asks each provider again; whether
   * that yields a shared or a new object depends on the provider.
   */
  private final Provider<Context> contextProvider;

  private final Provider<ChatRepository> repositoryProvider;

  private final Provider<ProjectRepository> projectRepositoryProvider;

  private final Provider<ChatResponseProgressStore> responseProgressStoreProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<PendingChatRecoveryStore> pendingChatRecoveryStoreProvider;

  private final Provider<ChatDraftSummaryStore> draftSummaryStoreProvider;

  private SessionListViewModel_Factory(Provider<Context> contextProvider,
      Provider<ChatRepository> repositoryProvider,
      Provider<ProjectRepository> projectRepositoryProvider,
      Provider<ChatResponseProgressStore> responseProgressStoreProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<PendingChatRecoveryStore> pendingChatRecoveryStoreProvider,
      Provider<ChatDraftSummaryStore> draftSummaryStoreProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.projectRepositoryProvider = projectRepositoryProvider;
    this.responseProgressStoreProvider = responseProgressStoreProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.pendingChatRecoveryStoreProvider = pendingChatRecoveryStoreProvider;
    this.draftSummaryStoreProvider = draftSummaryStoreProvider;
  }

  @Override
  public SessionListViewModel get() {
    // Each of the seven providers is resolved once per call, left to right, before the view model
    // exists. Nothing is kept between calls, so two get calls give two distinct view models.
    return newInstance(contextProvider.get(), repositoryProvider.get(), projectRepositoryProvider.get(), responseProgressStoreProvider.get(), tokenStoreProvider.get(), pendingChatRecoveryStoreProvider.get(), draftSummaryStoreProvider.get());
  }

  /**
   * Holds no state beyond the providers, so calling create twice gives two independent factories
   * that build view models the same way.
   */
  public static SessionListViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ChatRepository> repositoryProvider,
      Provider<ProjectRepository> projectRepositoryProvider,
      Provider<ChatResponseProgressStore> responseProgressStoreProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<PendingChatRecoveryStore> pendingChatRecoveryStoreProvider,
      Provider<ChatDraftSummaryStore> draftSummaryStoreProvider) {
    return new SessionListViewModel_Factory(contextProvider, repositoryProvider, projectRepositoryProvider, responseProgressStoreProvider, tokenStoreProvider, pendingChatRecoveryStoreProvider, draftSummaryStoreProvider);
  }

  public static SessionListViewModel newInstance(Context context, ChatRepository repository,
      ProjectRepository projectRepository, ChatResponseProgressStore responseProgressStore,
      TokenStore tokenStore, PendingChatRecoveryStore pendingChatRecoveryStore,
      ChatDraftSummaryStore draftSummaryStore) {
    // The argument order must match SessionListViewModel's constructor exactly. Swapping two
    // parameters of different types would not compile, but the call passes them positionally.
    return new SessionListViewModel(context, repository, projectRepository, responseProgressStore, tokenStore, pendingChatRecoveryStore, draftSummaryStore);
  }
}
