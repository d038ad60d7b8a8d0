/*
 * Holds the string key that stands for OnboardingViewModel in the binding map keyed by class.
 */
package com.fentatro.app.ui.onboarding;

public final class OnboardingViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static OnboardingViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fentatro.app.ui.onboarding.OnboardingViewModel";
}
