/*
 * Fills six fields of FentatroApplication with dependency providers. injectMembers hands each
 * stored provider itself to a static inject method and never calls get(). The application's fields
 * therefore hold javax.inject.Provider references, and no dependency is built at injection time;
 * each one is created only when the application calls get() on it. The static inject methods let a
 * component assign one field directly, without building this injector.
 */
package com.fentatro.app;

import com.fentatro.app.data.auth.AuthRepository;
import com.fentatro.app.data.media.MediaTrashCleanupController;
import com.fentatro.app.data.prefs.AppPreferences;
import com.fentatro.app.domain.brief.BriefSnapshotWorkController;
import com.fentatro.app.push.PushRegistrationManager;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class FentatroApplication_MembersInjector implements MembersInjector<FentatroApplication> {
  /**
   * All six providers are stored exactly as passed in; nothing in this class ever invokes them.
   */
  private final Provider<BriefSnapshotWorkController> briefSnapshotWorkControllerProvider;

  private final Provider<MediaTrashCleanupController> mediaTrashCleanupControllerProvider;

  private final Provider<PushRegistrationManager> pushRegistrationManagerProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private final Provider<OkHttpClient> imageOkHttpProvider;

  /**
   * Private, so instances come only from create.
   */
  private FentatroApplication_MembersInjector(
      Provider<BriefSnapshotWorkController> briefSnapshotWorkControllerProvider,
      Provider<MediaTrashCleanupController> mediaTrashCleanupControllerProvider,
      Provider<PushRegistrationManager> pushRegistrationManagerProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<OkHttpClient> imageOkHttpProvider) {
    this.briefSnapshotWorkControllerProvider = briefSnapshotWorkControllerProvider;
    this.mediaTrashCleanupControllerProvider = mediaTrashCleanupControllerProvider;
    this.pushRegistrationManagerProvider = pushRegistrationManagerProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.appPreferencesProvider = appPreferencesProvider;
    this.imageOkHttpProvider = imageOkHttpProvider;
  }

  /**
   * Runs the six assignments in a fixed order, but none depends on another, and because no
   * provider is invoked here, injection cannot fail on a dependency's construction.
   */
  @Override
  public void injectMembers(FentatroApplication instance) {
    injectBriefSnapshotWorkController(instance, briefSnapshotWorkControllerProvider);
    injectMediaTrashCleanupController(instance, mediaTrashCleanupControllerProvider);
    injectPushRegistrationManager(instance, pushRegistrationManagerProvider);
    injectAuthRepository(instance, authRepositoryProvider);
    injectAppPreferences(instance, appPreferencesProvider);
    injectImageOkHttp(instance, imageOkHttpProvider);
  }

  /**
   * Static factory that the component calls with its own providers for these six types.
   */
  public static MembersInjector<FentatroApplication> create(
      Provider<BriefSnapshotWorkController> briefSnapshotWorkControllerProvider,
      Provider<MediaTrashCleanupController> mediaTrashCleanupControllerProvider,
      Provider<PushRegistrationManager> pushRegistrationManagerProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<OkHttpClient> imageOkHttpProvider) {
    return new FentatroApplication_MembersInjector(briefSnapshotWorkControllerProvider, mediaTrashCleanupControllerProvider, pushRegistrationManagerProvider, authRepositoryProvider, appPreferencesProvider, imageOkHttpProvider);
  }

  /**
   * Takes a javax.inject.Provider, so the dagger.internal.Provider fields above can be passed
   * directly as well as any plain provider.
   */
  public static void injectBriefSnapshotWorkController(FentatroApplication instance,
      javax.inject.Provider<BriefSnapshotWorkController> briefSnapshotWorkController) {
    instance.briefSnapshotWorkController = briefSnapshotWorkController;
  }

  public static void injectMediaTrashCleanupController(FentatroApplication instance,
      javax.inject.Provider<MediaTrashCleanupController> mediaTrashCleanupController) {
    instance.mediaTrashCleanupController = mediaTrashCleanupController;
  }

  public static void injectPushRegistrationManager(FentatroApplication instance,
      javax.inject.Provider<PushRegistrationManager> pushRegistrationManager) {
    instance.pushRegistrationManager = pushRegistrationManager;
  }

  public static void injectAuthRepository(FentatroApplication instance,
      javax.inject.Provider<AuthRepository> authRepository) {
    instance.authRepository = authRepository;
  }

  public static void injectAppPreferences(FentatroApplication instance,
      javax.inject.Provider<AppPreferences> appPreferences) {
    instance.appPreferences = appPreferences;
  }

  /**
   * The qualifier ties this field to the OkHttpClient binding named "imageOkHttp", kept apart from
   * any other OkHttpClient bindings in the graph.
   */
  @Named("imageOkHttp")
  public static void injectImageOkHttp(FentatroApplication instance,
      javax.inject.Provider<OkHttpClient> imageOkHttp) {
    instance.imageOkHttp = imageOkHttp;
  }
}
