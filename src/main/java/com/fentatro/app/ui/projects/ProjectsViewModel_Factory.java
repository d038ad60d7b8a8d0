/*
 * Builds ProjectsViewModel instances from a project repository provider and a saved-state handle
 * provider. create keeps both providers. Each get call resolves both again and hands them to
 * newInstance, which calls the constructor directly. Nothing is cached, so every call gives a new
 * view model.
 */
package com.fentatro.app.ui.projects;

import androidx.lifecycle.SavedStateHandle;

import com.fentatro.app.data.projects.ProjectRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProjectsViewModel_Factory implements Factory<ProjectsViewModel> {
  private final Provider<ProjectRepository> repositoryProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private ProjectsViewModel_Factory(Provider<ProjectRepository> repositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.repositoryProvider = repositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ProjectsViewModel get() {
    return newInstance(repositoryProvider.get(), savedStateHandleProvider.get());
  }

  public static ProjectsViewModel_Factory create(Provider<ProjectRepository> repositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ProjectsViewModel_Factory(repositoryProvider, savedStateHandleProvider);
  }

  public static ProjectsViewModel newInstance(ProjectRepository repository,
      SavedStateHandle savedStateHandle) {
    // Arguments go in the constructor's order: the repository first, then the saved-state handle.
    return new ProjectsViewModel(repository, savedStateHandle);
  }
}
