/*
 * Provides ProfileDao from AppDatabase. get() reads the database provider, passes the value to
 * AppModule.INSTANCE.provideProfileDao and returns the checked result.
 */
package com.fentatro.app.di;

import com.fentatro.app.data.chat.entities.AppDatabase;
import com.fentatro.app.data.chat.entities.ProfileDao;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls AppModule.provideProfileDao on every get(), reading database fresh from the providers each time.
 */
public final class AppModule_ProvideProfileDaoFactory implements Factory<ProfileDao> {
  /**
   * Final and assigned only in the private constructor.
   */
  private final Provider<AppDatabase> databaseProvider;

  private AppModule_ProvideProfileDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ProfileDao get() {
    // Any exception from the database provider propagates out of get() unchanged, before the
    // module is called.
    return provideProfileDao(databaseProvider.get());
  }

  public static AppModule_ProvideProfileDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideProfileDaoFactory(databaseProvider);
  }

  public static ProfileDao provideProfileDao(AppDatabase database) {
    // A null DAO from the module makes this throw NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideProfileDao(database));
  }
}
