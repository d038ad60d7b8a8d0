/*
 * Builds the ReminderStore binding from a CalendarRepository. get() reads the repository from its
 * provider and hands it to AppModule.INSTANCE.provideReminderStore, and the store is returned
 * after a null check.
 */
package com.fentatro.app.di;

import com.fentatro.app.data.calendar.CalendarRepository;
import com.fentatro.app.domain.reminders.ReminderStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls AppModule.provideReminderStore on every get(), reading calendarRepository fresh from the providers each time.
 */
public final class AppModule_ProvideReminderStoreFactory implements Factory<ReminderStore> {
  /**
   * The source of the calendar repository, final and set once in the constructor.
   */
  private final Provider<CalendarRepository> calendarRepositoryProvider;

  private AppModule_ProvideReminderStoreFactory(Provider<CalendarRepository> calendarRepositoryProvider) {
    this.calendarRepositoryProvider = calendarRepositoryProvider;
  }

  @Override
  public ReminderStore get() {
    // The repository is fetched before the module runs, so a failure there stops get() early.
    return provideReminderStore(calendarRepositoryProvider.get());
  }

  public static AppModule_ProvideReminderStoreFactory create(Provider<CalendarRepository> calendarRepositoryProvider) {
    return new AppModule_ProvideReminderStoreFactory(calendarRepositoryProvider);
  }

  public static ReminderStore provideReminderStore(CalendarRepository calendarRepository) {
    // A null from the module throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideReminderStore(calendarRepository));
  }
}
