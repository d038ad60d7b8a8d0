/*
 * Builds a ProjectRepository from seven dependencies. These are a ProjectDao, an ApiService, a
 * TokenStore, an AccountDataMutationGate, a ProjectUriPermissionManager, and two pending-chat
 * stores from the chat package. create() stores the seven providers, and get() resolves each of
 * them once per call. The resolved values go to newInstance(), which passes them positionally to
 * the ProjectRepository constructor. Because the same argument order is repeated across the
 * constructor, create(), get() and newInstance(), a new dependency has to be added to all of them
 * consistently.
 */
package com.fentatro.app.data.projects;

import com.fentatro.app.data.api.ApiService;
import com.fentatro.app.data.auth.AccountDataMutationGate;
import com.fentatro.app.data.auth.TokenStore;
import com.fentatro.app.data.chat.PendingChatAttachmentStore;
import com.fentatro.app.data.chat.PendingLocalChatDocumentStore;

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
public final class ProjectRepository_Factory implements Factory<ProjectRepository> {
  private final Provider<ProjectDao> daoProvider;

  private final Provider<ApiService> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<AccountDataMutationGate> accountDataMutationGateProvider;

  private final Provider<ProjectUriPermissionManager> uriPermissionManagerProvider;

  private final Provider<PendingChatAttachmentStore> pendingChatAttachmentStoreProvider;

  private final Provider<PendingLocalChatDocumentStore> pendingLocalChatDocumentStoreProvider;

  // The seven providers are copied one to one. Keeping this parameter order identical to create()
  // and newInstance() lets the static methods forward arguments without reordering.
  private ProjectRepository_Factory(Provider<ProjectDao> daoProvider,
      Provider<ApiService> apiProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<AccountDataMutationGate> accountDataMutationGateProvider,
      Provider<ProjectUriPermissionManager> uriPermissionManagerProvider,
      Provider<PendingChatAttachmentStore> pendingChatAttachmentStoreProvider,
      Provider<PendingLocalChatDocumentStore> pendingLocalChatDocumentStoreProvider) {
    this.daoProvider = daoProvider;
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.accountDataMutationGateProvider = accountDataMutationGateProvider;
    this.uriPermissionManagerProvider = uriPermissionManagerProvider;
    this.pendingChatAttachmentStoreProvider = pendingChatAttachmentStoreProvider;
    this.pendingLocalChatDocumentStoreProvider = pendingLocalChatDocumentStoreProvider;
  }

  /**
   * Возвращает зависимость, созданную Dagger-графом.
   */
  @Override
  public ProjectRepository get() {
    // Providers are resolved strictly left to right: dao, api, token store, mutation gate, URI
    // permission manager, attachment store, then local document store. An exception from any
    // provider, for example the mutation gate, means the URI permission manager and both stores
    // are never requested. In that case no ProjectRepository is created.
    return newInstance(daoProvider.get(), apiProvider.get(), tokenStoreProvider.get(), accountDataMutationGateProvider.get(), uriPermissionManagerProvider.get(), pendingChatAttachmentStoreProvider.get(), pendingLocalChatDocumentStoreProvider.get());
  }

  public static ProjectRepository_Factory create(Provider<ProjectDao> daoProvider,
      Provider<ApiService> apiProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<AccountDataMutationGate> accountDataMutationGateProvider,
      Provider<ProjectUriPermissionManager> uriPermissionManagerProvider,
      Provider<PendingChatAttachmentStore> pendingChatAttachmentStoreProvider,
      Provider<PendingLocalChatDocumentStore> pendingLocalChatDocumentStoreProvider) {
    return new ProjectRepository_Factory(daoProvider, apiProvider, tokenStoreProvider, accountDataMutationGateProvider, uriPermissionManagerProvider, pendingChatAttachmentStoreProvider, pendingLocalChatDocumentStoreProvider);
  }

  // Builds the repository from already-resolved objects. The two pending stores come last and in
  // this order, matching the ProjectRepository constructor call below.
  public static ProjectRepository newInstance(ProjectDao dao, ApiService api,
      TokenStore tokenStore, AccountDataMutationGate accountDataMutationGate,
      ProjectUriPermissionManager uriPermissionManager,
      PendingChatAttachmentStore pendingChatAttachmentStore,
      PendingLocalChatDocumentStore pendingLocalChatDocumentStore) {
    return new ProjectRepository(dao, api, tokenStore, accountDataMutationGate, uriPermissionManager, pendingChatAttachmentStore, pendingLocalChatDocumentStore);
  }
}
