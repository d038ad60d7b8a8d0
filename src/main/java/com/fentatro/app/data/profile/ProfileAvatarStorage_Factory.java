/*
 * Creates a ProfileAvatarStorage from an Android Context supplied through a Provider. The factory
 * holds only the provider and asks it for a Context on each get(), then passes that Context to
 * newInstance().
 */
package com.fentatro.app.data.profile;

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
public final class ProfileAvatarStorage_Factory implements Factory<ProfileAvatarStorage> {
  private final Provider<Context> contextProvider;

  private ProfileAvatarStorage_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Возвращает зависимость, созданную Dagger-графом.
   */
  @Override
  public ProfileAvatarStorage get() {
    return newInstance(contextProvider.get());
  }

  public static ProfileAvatarStorage_Factory create(Provider<Context> contextProvider) {
    return new ProfileAvatarStorage_Factory(contextProvider);
  }

  // The Context is passed on as received. Which kind of Context arrives is decided by the binding
  // behind the provider, not by this method.
  public static ProfileAvatarStorage newInstance(Context context) {
    return new ProfileAvatarStorage(context);
  }
}
