package com.evvivio.android.data.prefs

/** Appearance (auto/light/dark). */
enum class HbThemeMode { Light, Dark, System }
