/*
 * Contract for a component able to inject a LoginActivity instance.
 */
package com.evvivio.android;

public interface LoginActivity_GeneratedInjector {
  void injectLoginActivity(LoginActivity loginActivity);
}
