package com.fentatro.app;

/**
 * SingletonC implements this, so the root component is what injects the application.
 */
public interface FentatroApplication_GeneratedInjector {
  /**
   * Injects dependencies into the {@link FentatroApplication}. This interface
   * should only be used by the generated component.
   */
  void injectFentatroApplication(FentatroApplication application);
}
