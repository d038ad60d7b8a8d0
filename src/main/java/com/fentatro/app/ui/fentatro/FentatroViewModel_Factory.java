/*
 * Supplies FentatroViewModel instances to the dependency graph: create stores twelve providers,
 * and get pulls one value from each and passes them to newInstance, which calls the view model's
 * constructor. newInstance needs no providers, so code that already holds the twelve objects can
 * build the view model directly. The providers sit in final fields and are never replaced, so
 * every instance from one factory draws from the same twelve sources. Whether those sources return
 * shared or fresh objects depends on their own binding, not on this class.
 */
package com.fentatro.app.ui.fentatro;

import com.fentatro.app.data.agent.AgentRepository;
import com.fentatro.app.data.auth.OnboardingProgressStore;
import com.fentatro.app.data.auth.TokenStore;
import com.fentatro.app.data.calendar.CalendarRepository;
import com.fentatro.app.data.currency.CurrencyRepository;
import com.fentatro.app.data.mail.MailRepository;
import com.fentatro.app.data.news.NewsArticleRepository;
import com.fentatro.app.data.news.NewsRepository;
import com.fentatro.app.data.prefs.AppPreferences;
import com.fentatro.app.data.profile.ProfileRepository;
import com.fentatro.app.data.weather.WeatherRepository;
import com.fentatro.app.domain.health.HealthConnectService;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Builds an FentatroViewModel from twelve providers. Every get() call creates a new instance, so
 * any sharing or lifetime control is left to whoever holds this factory.
 */
public final class FentatroViewModel_Factory implements Factory<FentatroViewModel> {
  /**
   * Feeds the first constructor argument, called repository in newInstance; the field name follows
   * that parameter, not the AgentRepository type it holds.
   */
  private final Provider<AgentRepository> repositoryProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<WeatherRepository> weatherRepositoryProvider;

  private final Provider<CurrencyRepository> currencyRepositoryProvider;

  private final Provider<NewsRepository> newsRepositoryProvider;

  private final Provider<NewsArticleRepository> newsArticleRepositoryProvider;

  /**
   * TokenStore is also fed to KnowledgeTrainerViewModel through a separate provider in that view
   * model's factory; whether both receive the same object depends on how those providers are
   * bound.
   */
  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<OnboardingProgressStore> onboardingProgressStoreProvider;

  private final Provider<CalendarRepository> calendarRepositoryProvider;

  /**
   * HealthConnectService is the only dependency here drawn from the domain package; the other
   * eleven come from data packages.
   */
  private final Provider<HealthConnectService> healthConnectServiceProvider;

  private final Provider<MailRepository> mailRepositoryProvider;

  /**
   * Private, so the only way in is create; the providers are stored as given, and none is called
   * until get runs, so building the factory builds no dependency.
   */
  private FentatroViewModel_Factory(Provider<AgentRepository> repositoryProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<WeatherRepository> weatherRepositoryProvider,
      Provider<CurrencyRepository> currencyRepositoryProvider,
      Provider<NewsRepository> newsRepositoryProvider,
      Provider<NewsArticleRepository> newsArticleRepositoryProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<OnboardingProgressStore> onboardingProgressStoreProvider,
      Provider<CalendarRepository> calendarRepositoryProvider,
      Provider<HealthConnectService> healthConnectServiceProvider,
      Provider<MailRepository> mailRepositoryProvider) {
    this.repositoryProvider = repositoryProvider;
    this.appPreferencesProvider = appPreferencesProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.weatherRepositoryProvider = weatherRepositoryProvider;
    this.currencyRepositoryProvider = currencyRepositoryProvider;
    this.newsRepositoryProvider = newsRepositoryProvider;
    this.newsArticleRepositoryProvider = newsArticleRepositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.onboardingProgressStoreProvider = onboardingProgressStoreProvider;
    this.calendarRepositoryProvider = calendarRepositoryProvider;
    this.healthConnectServiceProvider = healthConnectServiceProvider;
    this.mailRepositoryProvider = mailRepositoryProvider;
  }

  @Override
  public FentatroViewModel get() {
    // All twelve providers are asked in constructor order on every call. If one of them throws, no
    // view model is built and the later providers are not asked.
    return newInstance(repositoryProvider.get(), appPreferencesProvider.get(), profileRepositoryProvider.get(), weatherRepositoryProvider.get(), currencyRepositoryProvider.get(), newsRepositoryProvider.get(), newsArticleRepositoryProvider.get(), tokenStoreProvider.get(), onboardingProgressStoreProvider.get(), calendarRepositoryProvider.get(), healthConnectServiceProvider.get(), mailRepositoryProvider.get());
  }

  /**
   * The argument order here, in the constructor and in newInstance must match. All twelve types
   * differ, so a mismatch fails to compile instead of silently swapping dependencies.
   */
  public static FentatroViewModel_Factory create(Provider<AgentRepository> repositoryProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<WeatherRepository> weatherRepositoryProvider,
      Provider<CurrencyRepository> currencyRepositoryProvider,
      Provider<NewsRepository> newsRepositoryProvider,
      Provider<NewsArticleRepository> newsArticleRepositoryProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<OnboardingProgressStore> onboardingProgressStoreProvider,
      Provider<CalendarRepository> calendarRepositoryProvider,
      Provider<HealthConnectService> healthConnectServiceProvider,
      Provider<MailRepository> mailRepositoryProvider) {
    // Returns a new factory on each call rather than a shared one, since each factory is tied to
    // the twelve providers passed in.
    return new FentatroViewModel_Factory(repositoryProvider, appPreferencesProvider, profileRepositoryProvider, weatherRepositoryProvider, currencyRepositoryProvider, newsRepositoryProvider, newsArticleRepositoryProvider, tokenStoreProvider, onboardingProgressStoreProvider, calendarRepositoryProvider, healthConnectServiceProvider, mailRepositoryProvider);
  }

  /**
   * Builds the view model from objects already resolved, in the same order as the
   * FentatroViewModel constructor; get routes through here, so both paths construct it the same
   * way.
   */
  public static FentatroViewModel newInstance(AgentRepository repository,
      AppPreferences appPreferences, ProfileRepository profileRepository,
      WeatherRepository weatherRepository, CurrencyRepository currencyRepository,
      NewsRepository newsRepository, NewsArticleRepository newsArticleRepository,
      TokenStore tokenStore, OnboardingProgressStore onboardingProgressStore,
      CalendarRepository calendarRepository, HealthConnectService healthConnectService,
      MailRepository mailRepository) {
    // The arguments pass through unchanged and unchecked; each one, including a null, reaches the
    // constructor as given.
    return new FentatroViewModel(repository, appPreferences, profileRepository, weatherRepository, currencyRepository, newsRepository, newsArticleRepository, tokenStore, onboardingProgressStore, calendarRepository, healthConnectService, mailRepository);
  }
}
