/*
 * Builds ChatViewModel instances from twenty-three dependency providers. The factory is made
 * through create, which stores one Provider per ChatViewModel constructor argument. Each call to
 * get then asks every provider for a value and passes the values to newInstance, which calls the
 * ChatViewModel constructor. The only state is these final provider references, so get can be
 * called any number of times and builds a new ChatViewModel each time. Whether the dependencies
 * themselves are shared between those instances depends on what each Provider returns, not on this
 * class.
 */
package com.fentatro.app.ui.chat;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.fentatro.app.data.api.ApiService;
import com.fentatro.app.data.auth.TokenStore;
import com.fentatro.app.data.brief.BriefEngineService;
import com.fentatro.app.data.brief.ReportBadgeStore;
import com.fentatro.app.data.calendar.CalendarRepository;
import com.fentatro.app.data.chat.ChatRepository;
import com.fentatro.app.data.chat.ChatResponseProgressStore;
import com.fentatro.app.data.chat.PendingChatAttachmentStore;
import com.fentatro.app.data.chat.PendingChatRecoveryStore;
import com.fentatro.app.data.chat.PendingLocalChatDocumentStore;
import com.fentatro.app.data.chat.PendingMediaGenerationStore;
import com.fentatro.app.data.integrations.IntegrationSuggestionRepository;
import com.fentatro.app.data.learning.StudyRepository;
import com.fentatro.app.data.loops.OpenLoopRepository;
import com.fentatro.app.data.media.UploadedMediaStore;
import com.fentatro.app.data.memory.MemoryRepository;
import com.fentatro.app.data.network.NetworkMonitor;
import com.fentatro.app.data.prefs.AppPreferences;
import com.fentatro.app.data.projects.ProjectRepository;
import com.fentatro.app.domain.health.HealthToolHandler;
import com.fentatro.app.domain.reminders.RemindersToolHandler;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Implements Factory so a dependency graph can use this class wherever a ChatViewModel is needed;
 * get is the method that meets that contract.
 */
public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  /**
   * Each field holds the provider for one ChatViewModel constructor argument, in the same order as
   * that constructor's parameters. None is called until get runs, so building the factory creates
   * no dependencies.
   */
  private final Provider<ChatRepository> repositoryProvider;

  private final Provider<ApiService> apiProvider;

  /**
   * Context arrives through a provider like every other argument; which Context it is depends on
   * how that provider was bound, not on this class.
   */
  private final Provider<Context> contextProvider;

  private final Provider<BriefEngineService> briefEngineProvider;

  private final Provider<MemoryRepository> memoryRepositoryProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  /**
   * The field name differs from its type, IntegrationSuggestionRepository, but it still lines up
   * with the integrationsRepository parameter of newInstance; the same holds for
   * responseProgressStoreProvider and ChatResponseProgressStore.
   */
  private final Provider<IntegrationSuggestionRepository> integrationsRepositoryProvider;

  private final Provider<OpenLoopRepository> openLoopRepositoryProvider;

  private final Provider<HealthToolHandler> healthToolHandlerProvider;

  private final Provider<RemindersToolHandler> remindersToolHandlerProvider;

  private final Provider<CalendarRepository> calendarRepositoryProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<UploadedMediaStore> uploadedMediaStoreProvider;

  private final Provider<ReportBadgeStore> reportBadgeStoreProvider;

  private final Provider<ProjectRepository> projectRepositoryProvider;

  private final Provider<StudyRepository> studyRepositoryProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<PendingChatRecoveryStore> pendingChatRecoveryStoreProvider;

  private final Provider<PendingChatAttachmentStore> pendingChatAttachmentStoreProvider;

  private final Provider<PendingLocalChatDocumentStore> pendingLocalChatDocumentStoreProvider;

  private final Provider<PendingMediaGenerationStore> pendingMediaGenerationStoreProvider;

  private final Provider<ChatResponseProgressStore> responseProgressStoreProvider;

  /**
   * The provider is asked for a SavedStateHandle on every get, so each new ChatViewModel receives
   * whatever handle this provider returns at that moment.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Private, so create is the only way to obtain a factory. It copies references without checking
   * them for null, so a null provider only fails later, when get calls it.
   */
  private ChatViewModel_Factory(Provider<ChatRepository> repositoryProvider,
      Provider<ApiService> apiProvider, Provider<Context> contextProvider,
      Provider<BriefEngineService> briefEngineProvider,
      Provider<MemoryRepository> memoryRepositoryProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<IntegrationSuggestionRepository> integrationsRepositoryProvider,
      Provider<OpenLoopRepository> openLoopRepositoryProvider,
      Provider<HealthToolHandler> healthToolHandlerProvider,
      Provider<RemindersToolHandler> remindersToolHandlerProvider,
      Provider<CalendarRepository> calendarRepositoryProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<UploadedMediaStore> uploadedMediaStoreProvider,
      Provider<ReportBadgeStore> reportBadgeStoreProvider,
      Provider<ProjectRepository> projectRepositoryProvider,
      Provider<StudyRepository> studyRepositoryProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<PendingChatRecoveryStore> pendingChatRecoveryStoreProvider,
      Provider<PendingChatAttachmentStore> pendingChatAttachmentStoreProvider,
      Provider<PendingLocalChatDocumentStore> pendingLocalChatDocumentStoreProvider,
      Provider<PendingMediaGenerationStore> pendingMediaGenerationStoreProvider,
      Provider<ChatResponseProgressStore> responseProgressStoreProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    // Plain reference copies; all fields are final, so a factory keeps the same providers for its
    // whole life.
    this.repositoryProvider = repositoryProvider;
    this.apiProvider = apiProvider;
    this.contextProvider = contextProvider;
    this.briefEngineProvider = briefEngineProvider;
    this.memoryRepositoryProvider = memoryRepositoryProvider;
    this.appPreferencesProvider = appPreferencesProvider;
    this.integrationsRepositoryProvider = integrationsRepositoryProvider;
    this.openLoopRepositoryProvider = openLoopRepositoryProvider;
    this.healthToolHandlerProvider = healthToolHandlerProvider;
    this.remindersToolHandlerProvider = remindersToolHandlerProvider;
    this.calendarRepositoryProvider = calendarRepositoryProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.uploadedMediaStoreProvider = uploadedMediaStoreProvider;
    this.reportBadgeStoreProvider = reportBadgeStoreProvider;
    this.projectRepositoryProvider = projectRepositoryProvider;
    this.studyRepositoryProvider = studyRepositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.pendingChatRecoveryStoreProvider = pendingChatRecoveryStoreProvider;
    this.pendingChatAttachmentStoreProvider = pendingChatAttachmentStoreProvider;
    this.pendingLocalChatDocumentStoreProvider = pendingLocalChatDocumentStoreProvider;
    this.pendingMediaGenerationStoreProvider = pendingMediaGenerationStoreProvider;
    this.responseProgressStoreProvider = responseProgressStoreProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  /**
   * Calls each provider's get exactly once, in field order, because Java evaluates arguments left
   * to right: repositoryProvider is asked first and savedStateHandleProvider last. If a provider
   * throws, the providers after it are not called and no ChatViewModel is built.
   */
  @Override
  public ChatViewModel get() {
    // The values go to newInstance rather than straight to the constructor, so the constructor
    // call exists in one place, shared with callers that already hold the dependencies.
    return newInstance(repositoryProvider.get(), apiProvider.get(), contextProvider.get(), briefEngineProvider.get(), memoryRepositoryProvider.get(), appPreferencesProvider.get(), integrationsRepositoryProvider.get(), openLoopRepositoryProvider.get(), healthToolHandlerProvider.get(), remindersToolHandlerProvider.get(), calendarRepositoryProvider.get(), networkMonitorProvider.get(), uploadedMediaStoreProvider.get(), reportBadgeStoreProvider.get(), projectRepositoryProvider.get(), studyRepositoryProvider.get(), tokenStoreProvider.get(), pendingChatRecoveryStoreProvider.get(), pendingChatAttachmentStoreProvider.get(), pendingLocalChatDocumentStoreProvider.get(), pendingMediaGenerationStoreProvider.get(), responseProgressStoreProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Static entry point that wraps the given providers without calling any of them. Its parameter
   * list keeps the constructor's order and is forwarded unchanged.
   */
  public static ChatViewModel_Factory create(Provider<ChatRepository> repositoryProvider,
      Provider<ApiService> apiProvider, Provider<Context> contextProvider,
      Provider<BriefEngineService> briefEngineProvider,
      Provider<MemoryRepository> memoryRepositoryProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<IntegrationSuggestionRepository> integrationsRepositoryProvider,
      Provider<OpenLoopRepository> openLoopRepositoryProvider,
      Provider<HealthToolHandler> healthToolHandlerProvider,
      Provider<RemindersToolHandler> remindersToolHandlerProvider,
      Provider<CalendarRepository> calendarRepositoryProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<UploadedMediaStore> uploadedMediaStoreProvider,
      Provider<ReportBadgeStore> reportBadgeStoreProvider,
      Provider<ProjectRepository> projectRepositoryProvider,
      Provider<StudyRepository> studyRepositoryProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<PendingChatRecoveryStore> pendingChatRecoveryStoreProvider,
      Provider<PendingChatAttachmentStore> pendingChatAttachmentStoreProvider,
      Provider<PendingLocalChatDocumentStore> pendingLocalChatDocumentStoreProvider,
      Provider<PendingMediaGenerationStore> pendingMediaGenerationStoreProvider,
      Provider<ChatResponseProgressStore> responseProgressStoreProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ChatViewModel_Factory(repositoryProvider, apiProvider, contextProvider, briefEngineProvider, memoryRepositoryProvider, appPreferencesProvider, integrationsRepositoryProvider, openLoopRepositoryProvider, healthToolHandlerProvider, remindersToolHandlerProvider, calendarRepositoryProvider, networkMonitorProvider, uploadedMediaStoreProvider, reportBadgeStoreProvider, projectRepositoryProvider, studyRepositoryProvider, tokenStoreProvider, pendingChatRecoveryStoreProvider, pendingChatAttachmentStoreProvider, pendingLocalChatDocumentStoreProvider, pendingMediaGenerationStoreProvider, responseProgressStoreProvider, savedStateHandleProvider);
  }

  /**
   * Builds a ChatViewModel directly from ready values, bypassing the providers. Arguments are
   * matched by position, so this order must follow the ChatViewModel constructor's parameter order
   * exactly.
   */
  public static ChatViewModel newInstance(ChatRepository repository, ApiService api,
      Context context, BriefEngineService briefEngine, MemoryRepository memoryRepository,
      AppPreferences appPreferences, IntegrationSuggestionRepository integrationsRepository,
      OpenLoopRepository openLoopRepository, HealthToolHandler healthToolHandler,
      RemindersToolHandler remindersToolHandler, CalendarRepository calendarRepository,
      NetworkMonitor networkMonitor, UploadedMediaStore uploadedMediaStore,
      ReportBadgeStore reportBadgeStore, ProjectRepository projectRepository,
      StudyRepository studyRepository, TokenStore tokenStore,
      PendingChatRecoveryStore pendingChatRecoveryStore,
      PendingChatAttachmentStore pendingChatAttachmentStore,
      PendingLocalChatDocumentStore pendingLocalChatDocumentStore,
      PendingMediaGenerationStore pendingMediaGenerationStore,
      ChatResponseProgressStore responseProgressStore, SavedStateHandle savedStateHandle) {
    // Each argument is passed through unchanged; any checks on the values happen inside
    // ChatViewModel, not here.
    return new ChatViewModel(repository, api, context, briefEngine, memoryRepository, appPreferences, integrationsRepository, openLoopRepository, healthToolHandler, remindersToolHandler, calendarRepository, networkMonitor, uploadedMediaStore, reportBadgeStore, projectRepository, studyRepository, tokenStore, pendingChatRecoveryStore, pendingChatAttachmentStore, pendingLocalChatDocumentStore, pendingMediaGenerationStore, responseProgressStore, savedStateHandle);
  }
}
