/*
 * Provides OpenLoopDao from AppDatabase. get() fetches the database, hands it to
 * AppModule.INSTANCE.provideOpenLoopDao and returns the null-checked DAO.
 */
package com.fentatro.app.di;

import com.fentatro.app.data.chat.entities.AppDatabase;
import com.fentatro.app.data.chat.entities.OpenLoopDao;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls AppModule.provideOpenLoopDao on every get(), reading database fresh from the providers each time.
 */
public final class AppModule_ProvideOpenLoopDaoFactory implements Factory<OpenLoopDao> {
  /**
   * The only field, set once. Nothing else is kept, so each get() asks the provider and the module
   * again.
   */
  private final Provider<AppDatabase> databaseProvider;

  private AppModule_ProvideOpenLoopDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public OpenLoopDao get() {
    return provideOpenLoopDao(databaseProvider.get());
  }

  /**
   * The only way to build the factory, because its constructor is private.
   */
  public static AppModule_ProvideOpenLoopDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideOpenLoopDaoFactory(databaseProvider);
  }

  public static OpenLoopDao provideOpenLoopDao(AppDatabase database) {
    // Throws NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOpenLoopDao(database));
  }
}
