/*
 * Injects FentatroMessagingService's dependencies once per instance, before
 * FirebaseMessagingService's own onCreate runs. componentManager builds the
 * ServiceComponentManager lazily, and generatedComponent reads the component through it. inject
 * casts that component to the service's injector and passes the service itself in.
 */
package com.fentatro.app.push;

import androidx.annotation.CallSuper;
import com.google.firebase.messaging.FirebaseMessagingService;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;
import java.lang.Object;
import java.lang.Override;

/**
 * Base class that Hilt's processor generates for {@link FentatroMessagingService}: injects the
 * service from the ServiceC component before {@code onCreate} runs.
 */
public abstract class Hilt_FentatroMessagingService extends FirebaseMessagingService implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // Double-checked locking: the volatile field lets the unlocked read see a fully built manager,
    // and the second null check inside the lock stops two threads from each creating one.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected void inject() {
    if (!injected) {
      // The flag is set before injecting, so a later inject() call on the same instance does
      // nothing.
      injected = true;
      ((FentatroMessagingService_GeneratedInjector) this.generatedComponent()).injectFentatroMessagingService(UnsafeCasts.<FentatroMessagingService>unsafeCast(this));
    }
  }
}
