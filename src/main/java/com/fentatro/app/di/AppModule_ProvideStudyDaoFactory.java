/*
 * Hands Dagger a StudyDao taken from AppModule for a given AppDatabase: create wraps the database
 * provider, and get unwraps it on each call. The static provideStudyDao can also be called
 * directly with a database, without going through a factory.
 */
package com.fentatro.app.di;

import com.fentatro.app.data.chat.entities.AppDatabase;
import com.fentatro.app.data.learning.StudyDao;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls AppModule.provideStudyDao on every get(), reading database fresh from the providers each time.
 */
public final class AppModule_ProvideStudyDaoFactory implements Factory<StudyDao> {
  private final Provider<AppDatabase> databaseProvider;

  private AppModule_ProvideStudyDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public StudyDao get() {
    return provideStudyDao(databaseProvider.get());
  }

  public static AppModule_ProvideStudyDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideStudyDaoFactory(databaseProvider);
  }

  public static StudyDao provideStudyDao(AppDatabase database) {
    // Throws a NullPointerException if the module returns null, so a null DAO never reaches an
    // injection site.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideStudyDao(database));
  }
}
