/*
 * Supplies DailyQuestionDao from the app database. get() reads an AppDatabase and hands it to
 * AppModule.INSTANCE.provideDailyQuestionDao, whose result is null-checked and returned.
 */
package com.fentatro.app.di;

import com.fentatro.app.data.chat.entities.AppDatabase;
import com.fentatro.app.data.chat.entities.DailyQuestionDao;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls AppModule.provideDailyQuestionDao on every get(), reading database fresh from the providers each time.
 */
public final class AppModule_ProvideDailyQuestionDaoFactory implements Factory<DailyQuestionDao> {
  /**
   * The only field and final; the factory never stores the DAO it returns.
   */
  private final Provider<AppDatabase> databaseProvider;

  private AppModule_ProvideDailyQuestionDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public DailyQuestionDao get() {
    return provideDailyQuestionDao(databaseProvider.get());
  }

  /**
   * The constructor is private, so create() is the only way to get this factory.
   */
  public static AppModule_ProvideDailyQuestionDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideDailyQuestionDaoFactory(databaseProvider);
  }

  public static DailyQuestionDao provideDailyQuestionDao(AppDatabase database) {
    // A null from the module throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDailyQuestionDao(database));
  }
}
