/*
 * Contract for a component able to inject dependencies into an EvvivioApplication instance.
 */
package com.evvivio.android;

public interface EvvivioApplication_GeneratedInjector {
  void injectEvvivioApplication(EvvivioApplication evvivioApplication);
}
