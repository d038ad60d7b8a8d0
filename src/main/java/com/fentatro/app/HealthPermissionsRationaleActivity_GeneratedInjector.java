package com.fentatro.app;

/**
 * ActivityC implements this, so the activity is injected from the activity-level component.
 */
public interface HealthPermissionsRationaleActivity_GeneratedInjector {
  /**
   * Injects dependencies into the {@link HealthPermissionsRationaleActivity}. This interface
   * should only be used by the generated component.
   */
  void injectHealthPermissionsRationaleActivity(HealthPermissionsRationaleActivity activity);
}
