/*
 * Creates a ProjectUriPermissionManager from an Android Context supplied through a Provider.
 * create() wraps the provider, get() fetches a Context on each call, and newInstance() passes it
 * to the constructor.
 */
package com.fentatro.app.data.projects;

import android.content.Context;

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
public final class ProjectUriPermissionManager_Factory implements Factory<ProjectUriPermissionManager> {
  private final Provider<Context> contextProvider;

  // The constructor is private, so factories are obtained only through create(). The Context is
  // not fetched here.
  private ProjectUriPermissionManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Возвращает зависимость, созданную Dagger-графом.
   */
  @Override
  public ProjectUriPermissionManager get() {
    return newInstance(contextProvider.get());
  }

  public static ProjectUriPermissionManager_Factory create(Provider<Context> contextProvider) {
    return new ProjectUriPermissionManager_Factory(contextProvider);
  }

  // Takes an already-resolved Context, which allows the manager to be built without a Provider.
  // The manager's behaviour depends on whichever Context the caller passes.
  public static ProjectUriPermissionManager newInstance(Context context) {
    return new ProjectUriPermissionManager(context);
  }
}
