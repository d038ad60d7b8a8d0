/*
 * Builds KnowledgeTrainerViewModel instances: create stores four providers, and each get asks them
 * in order (study repository, AI feature repository, token store, saved state handle), then passes
 * the results to newInstance, which calls the constructor. Every get returns a new view model, and
 * newInstance serves callers that already hold the four objects.
 */
package com.fentatro.app.ui.learning;

import androidx.lifecycle.SavedStateHandle;

import com.fentatro.app.data.auth.TokenStore;
import com.fentatro.app.data.features.FeatureAiRepository;
import com.fentatro.app.data.learning.StudyRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class KnowledgeTrainerViewModel_Factory implements Factory<KnowledgeTrainerViewModel> {
  private final Provider<StudyRepository> studyRepositoryProvider;

  private final Provider<FeatureAiRepository> featureAiRepositoryProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  /**
   * The saved state handle comes from a provider like the other three, so the view model receives
   * whatever handle this provider returns at the moment get runs.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private KnowledgeTrainerViewModel_Factory(Provider<StudyRepository> studyRepositoryProvider,
      Provider<FeatureAiRepository> featureAiRepositoryProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.studyRepositoryProvider = studyRepositoryProvider;
    this.featureAiRepositoryProvider = featureAiRepositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public KnowledgeTrainerViewModel get() {
    // If any provider throws, no view model is built and the providers after it are not asked.
    return newInstance(studyRepositoryProvider.get(), featureAiRepositoryProvider.get(), tokenStoreProvider.get(), savedStateHandleProvider.get());
  }

  public static KnowledgeTrainerViewModel_Factory create(
      Provider<StudyRepository> studyRepositoryProvider,
      Provider<FeatureAiRepository> featureAiRepositoryProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new KnowledgeTrainerViewModel_Factory(studyRepositoryProvider, featureAiRepositoryProvider, tokenStoreProvider, savedStateHandleProvider);
  }

  public static KnowledgeTrainerViewModel newInstance(StudyRepository studyRepository,
      FeatureAiRepository featureAiRepository, TokenStore tokenStore,
      SavedStateHandle savedStateHandle) {
    return new KnowledgeTrainerViewModel(studyRepository, featureAiRepository, tokenStore, savedStateHandle);
  }
}
