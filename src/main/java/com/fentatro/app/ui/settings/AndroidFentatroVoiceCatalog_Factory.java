/*
 * Builds AndroidFentatroVoiceCatalog instances for Dagger: create wraps a Context provider, and
 * each get call pulls a Context from it and passes it to newInstance, which calls the catalog's
 * constructor directly.
 */
package com.fentatro.app.ui.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AndroidFentatroVoiceCatalog_Factory implements Factory<AndroidFentatroVoiceCatalog> {
  private final Provider<Context> contextProvider;

  private AndroidFentatroVoiceCatalog_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidFentatroVoiceCatalog get() {
    // No instance is cached here, so each get call constructs a new catalog.
    return newInstance(contextProvider.get());
  }

  public static AndroidFentatroVoiceCatalog_Factory create(Provider<Context> contextProvider) {
    return new AndroidFentatroVoiceCatalog_Factory(contextProvider);
  }

  public static AndroidFentatroVoiceCatalog newInstance(Context context) {
    return new AndroidFentatroVoiceCatalog(context);
  }
}
