/*
 * Supplies DiagnosticsViewModel objects to Dagger from six providers: ApiService, ChatRepository,
 * MemoryRepository, NetworkMonitor, TokenStore and an Android Context. create captures the
 * providers in a new factory, and each get call resolves all six at that moment and passes them to
 * newInstance, which invokes the constructor. The parameter order of create, the field order and
 * the parameter order of newInstance all line up, so adding a dependency means changing each of
 * the three in step.
 */
package com.fentatro.app.ui.settings;

import android.content.Context;

import com.fentatro.app.data.api.ApiService;
import com.fentatro.app.data.auth.TokenStore;
import com.fentatro.app.data.chat.ChatRepository;
import com.fentatro.app.data.memory.MemoryRepository;
import com.fentatro.app.data.network.NetworkMonitor;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DiagnosticsViewModel_Factory implements Factory<DiagnosticsViewModel> {
  private final Provider<ApiService> apiProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<MemoryRepository> memoryRepositoryProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<Context> contextProvider;

  // Private, so instances come only from create.
  private DiagnosticsViewModel_Factory(Provider<ApiService> apiProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<MemoryRepository> memoryRepositoryProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.memoryRepositoryProvider = memoryRepositoryProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public DiagnosticsViewModel get() {
    // Every get call resolves each provider again and builds a new view model. If any provider
    // throws, construction stops before the constructor runs.
    return newInstance(apiProvider.get(), chatRepositoryProvider.get(), memoryRepositoryProvider.get(), networkMonitorProvider.get(), tokenStoreProvider.get(), contextProvider.get());
  }

  public static DiagnosticsViewModel_Factory create(Provider<ApiService> apiProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<MemoryRepository> memoryRepositoryProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<Context> contextProvider) {
    return new DiagnosticsViewModel_Factory(apiProvider, chatRepositoryProvider, memoryRepositoryProvider, networkMonitorProvider, tokenStoreProvider, contextProvider);
  }

  // Callable without providers, for example to build the view model by hand from dependencies that
  // are already resolved.
  public static DiagnosticsViewModel newInstance(ApiService api, ChatRepository chatRepository,
      MemoryRepository memoryRepository, NetworkMonitor networkMonitor, TokenStore tokenStore,
      Context context) {
    return new DiagnosticsViewModel(api, chatRepository, memoryRepository, networkMonitor, tokenStore, context);
  }
}
