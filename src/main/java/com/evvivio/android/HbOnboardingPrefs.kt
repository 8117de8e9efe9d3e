/*
 * Persists one onboarding-completed boolean in private shared preferences: isDone reads false
 * until markDone stores true, which apply writes asynchronously.
 */
package com.evvivio.android

import android.content.Context

object HbOnboardingPrefs {
    private const val PREFS = "hb_prefs"
    private const val KEY_DONE = "onboarding_done"
    fun isDone(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_DONE, false)
    fun markDone(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putBoolean(KEY_DONE, true).apply()
}
