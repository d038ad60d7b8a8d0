package com.fentatro.app;

/**
 * ActivityC implements this, so MainActivity is injected from the activity-level component.
 */
public interface MainActivity_GeneratedInjector {
  /**
   * Injects dependencies into the {@link MainActivity}. This interface
   * should only be used by the generated component.
   */
  void injectMainActivity(MainActivity activity);
}
