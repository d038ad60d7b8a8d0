/*
 * Takes the ChatDao binding from AppDatabase. get() reads the database from databaseProvider,
 * passes it to AppModule.INSTANCE.provideChatDao and returns the checked DAO.
 */
package com.fentatro.app.di;

import com.fentatro.app.data.chat.entities.AppDatabase;
import com.fentatro.app.data.chat.entities.ChatDao;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls AppModule.provideChatDao on every get(), reading database fresh from the providers each time.
 */
public final class AppModule_ProvideChatDaoFactory implements Factory<ChatDao> {
  /**
   * An AppDatabase provider is also the input of the daily-question, open-loop, profile and
   * project DAO factories.
   */
  private final Provider<AppDatabase> databaseProvider;

  private AppModule_ProvideChatDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ChatDao get() {
    return provideChatDao(databaseProvider.get());
  }

  public static AppModule_ProvideChatDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideChatDaoFactory(databaseProvider);
  }

  public static ChatDao provideChatDao(AppDatabase database) {
    // Throws NullPointerException if the module returns a null DAO.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideChatDao(database));
  }
}
