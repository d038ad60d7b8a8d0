/*
 * Builds the AppDatabase binding from a Context. get() reads the Context from contextProvider and
 * passes it to AppModule.INSTANCE.provideDatabase, and the DAO factories take an AppDatabase as
 * their input.
 */
package com.fentatro.app.di;

import android.content.Context;
import com.fentatro.app.data.chat.entities.AppDatabase;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls AppModule.provideDatabase on every get(), reading context fresh from the providers each time.
 */
public final class AppModule_ProvideDatabaseFactory implements Factory<AppDatabase> {
  /**
   * The source of the Context and the only state this factory holds.
   */
  private final Provider<Context> contextProvider;

  private AppModule_ProvideDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppDatabase get() {
    return provideDatabase(contextProvider.get());
  }

  public static AppModule_ProvideDatabaseFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideDatabaseFactory(contextProvider);
  }

  public static AppDatabase provideDatabase(Context context) {
    // A null database from the module throws NullPointerException instead of being handed on to
    // the DAO factories.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDatabase(context));
  }
}
