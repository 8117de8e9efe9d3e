/*
 * Declares one method that injects dependencies into a given SplashActivity instance.
 */
package com.evvivio.android;

public interface SplashActivity_GeneratedInjector {
    void injectSplashActivity(SplashActivity splashActivity);
}
