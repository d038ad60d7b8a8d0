/*
 * Supplies ProjectDao, which lives in the projects package, from the chat-entities AppDatabase.
 * get() reads the database, calls AppModule.INSTANCE.provideProjectDao and returns the checked
 * DAO.
 */
package com.fentatro.app.di;

import com.fentatro.app.data.chat.entities.AppDatabase;
import com.fentatro.app.data.projects.ProjectDao;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls AppModule.provideProjectDao on every get(), reading database fresh from the providers each time.
 */
public final class AppModule_ProvideProjectDaoFactory implements Factory<ProjectDao> {
  /**
   * The only field; the factory holds no DAO of its own.
   */
  private final Provider<AppDatabase> databaseProvider;

  private AppModule_ProvideProjectDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ProjectDao get() {
    return provideProjectDao(databaseProvider.get());
  }

  /**
   * Wraps the provider without calling it, so nothing is read until get() runs.
   */
  public static AppModule_ProvideProjectDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideProjectDaoFactory(databaseProvider);
  }

  public static ProjectDao provideProjectDao(AppDatabase database) {
    // Throws NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideProjectDao(database));
  }
}
