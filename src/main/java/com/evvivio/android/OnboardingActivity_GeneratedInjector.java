/*
 * Contract for a component able to inject an OnboardingActivity instance.
 */
package com.evvivio.android;

public interface OnboardingActivity_GeneratedInjector {
  void injectOnboardingActivity(OnboardingActivity onboardingActivity);
}
