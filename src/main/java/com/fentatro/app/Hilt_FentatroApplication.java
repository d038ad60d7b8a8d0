/*
 * Gives the application its app-wide Dagger component and injects its fields. The component
 * manager builds the component through the supplier below. onCreate calls hiltInternalInject,
 * which casts that component to the application's injector and fills the fields before the
 * platform's onCreate runs.
 */
package com.fentatro.app;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;
import java.lang.Object;
import java.lang.Override;

/**
 * Base class that Hilt's processor generates for {@link FentatroApplication}: its component manager
 * builds the SingletonC component, which injects the application before {@code onCreate} runs.
 */
public abstract class Hilt_FentatroApplication extends Application implements GeneratedComponentManagerHolder {
  /**
   * Set to true before the injector is called, so a repeated call to hiltInternalInject does not
   * inject a second time.
   */
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      // ApplicationContextModule receives this application, which becomes the context the
      // component provides.
      return DaggerFentatroApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_FentatroApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection comes first, so fields are set before super.onCreate and any subclass code that
    // follows it use them.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((FentatroApplication_GeneratedInjector) generatedComponent()).injectFentatroApplication(UnsafeCasts.<FentatroApplication>unsafeCast(this));
    }
  }
}
