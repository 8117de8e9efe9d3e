/*
 * Contract for a component able to inject a MainActivity instance.
 */
package com.evvivio.android;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
