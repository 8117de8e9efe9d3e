/*
 * Two reading modes; settings store Raw as "raw", and any other stored value reads back as Clean.
 */
package com.evvivio.android.data.prefs

enum class HbReadMode { Clean, Raw }
