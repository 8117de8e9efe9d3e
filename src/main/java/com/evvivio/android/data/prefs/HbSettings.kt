package com.evvivio.android.data.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.core.content.edit

object HbSettings {
    private const val PREFS = "hb_settings"
    private const val AI_PREFS = "ai_config_prefs"
    private const val K_THEME = "theme_mode"
    private const val K_FONT_SCALE = "font_scale"
    private const val K_READ_MODE = "default_read_mode"
    private const val K_LIST_IMAGES = "list_images"
    private const val K_RETENTION = "retention_days"
    private const val K_AUTO_SYNC = "auto_sync"
    // K_SYNC_INTERVAL_LEGACY is the older hours-valued key, migrated to minutes on
    // first read (below).
    private const val K_SYNC_INTERVAL = "sync_interval_minutes"
    private const val K_SYNC_INTERVAL_LEGACY = "sync_interval_hours"
    private const val K_WIFI_ONLY = "wifi_only"
    private const val K_SYNC_NOTIFY = "sync_notify"
    private const val K_AUTO_FULL_TEXT = "auto_full_text"
    private const val K_BYO_ENABLED = "byo_enabled"
    private const val K_BYO_BACKUP = "byo_saved_key"
    private const val K_AI_ENDPOINT = "api_endpoint"
    private const val K_AI_MODEL = "model_name"
    private const val K_AI_KEY = "api_key"

    const val DEFAULT_AI_ENDPOINT = "https://api.deepseek.com/v1/chat/completions"
    const val DEFAULT_AI_MODEL = "deepseek-chat"

    // 360 = 6h. The background refresh interval is kept in minutes.
    const val DEFAULT_SYNC_MINUTES = 360

    /**
     * General settings live in hb_settings; the AI endpoint, model and keys live in
     * ai_config_prefs.
     */
    private val Context.prefs: SharedPreferences
        get() = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val Context.aiPrefs: SharedPreferences
        get() = getSharedPreferences(AI_PREFS, Context.MODE_PRIVATE)

    fun themeMode(ctx: Context): HbThemeMode {
        // A stored name that no longer matches a constant falls back to System instead of letting
        // valueOf throw.
        val name = ctx.prefs.getString(K_THEME, HbThemeMode.System.name) ?: HbThemeMode.System.name
        return runCatching { HbThemeMode.valueOf(name) }
            .getOrDefault(HbThemeMode.System)
    }

    fun setThemeMode(ctx: Context, mode: HbThemeMode) = ctx.prefs.edit { putString(K_THEME, mode.name) }

    /** True when the whole app is dark under the chosen mode. */
    @Composable
    fun isDark(ctx: Context): Boolean = when (themeMode(ctx)) {
        HbThemeMode.Dark -> true
        HbThemeMode.Light -> false
        // isSystemInDarkTheme reads the current configuration, so isDark can only be called from
        // composition.
        HbThemeMode.System -> isSystemInDarkTheme()
    }

    /**
     * The default 1f means no scaling; the stored value is not range-checked here.
     */
    fun fontScale(ctx: Context): Float = ctx.prefs.getFloat(K_FONT_SCALE, 1f)
    fun setFontScale(ctx: Context, scale: Float) = ctx.prefs.edit { putFloat(K_FONT_SCALE, scale) }

    fun readMode(ctx: Context): HbReadMode =
        if (ctx.prefs.getString(K_READ_MODE, "clean") == "raw")
            HbReadMode.Raw else HbReadMode.Clean
    fun setReadMode(ctx: Context, mode: HbReadMode) =
        ctx.prefs.edit { putString(K_READ_MODE, if (mode == HbReadMode.Raw) "raw" else "clean") }

    fun showListImages(ctx: Context): Boolean = ctx.prefs.getBoolean(K_LIST_IMAGES, true)
    fun setShowListImages(ctx: Context, show: Boolean) = ctx.prefs.edit { putBoolean(K_LIST_IMAGES, show) }

    fun retentionDays(ctx: Context): Int = ctx.prefs.getInt(K_RETENTION, 30)
    fun setRetentionDays(ctx: Context, days: Int) = ctx.prefs.edit { putInt(K_RETENTION, days) }

    fun autoSync(ctx: Context): Boolean = ctx.prefs.getBoolean(K_AUTO_SYNC, true)
    fun setAutoSync(ctx: Context, on: Boolean) = ctx.prefs.edit { putBoolean(K_AUTO_SYNC, on) }

    /**
     * Background refresh interval in MINUTES.
     *
     * Migration: if only the previous hours-valued key exists, multiply by 60 on first
     * read, store the result under the minutes key and drop the old key.
     */
    fun syncIntervalMinutes(ctx: Context): Int {
        val prefs = ctx.prefs
        // The minutes key wins whenever it exists, even if an hours key is still present.
        if (prefs.contains(K_SYNC_INTERVAL)) {
            return prefs.getInt(K_SYNC_INTERVAL, DEFAULT_SYNC_MINUTES)
        }
        if (prefs.contains(K_SYNC_INTERVAL_LEGACY)) {
            val legacyHours = prefs.getInt(K_SYNC_INTERVAL_LEGACY, 6)
            // Non-positive legacy values migrate as 0.
            val migrated = if (legacyHours <= 0) 0 else legacyHours * 60
            // Writing the minutes key and removing the hours key in one edit makes every later
            // read take the first branch; for example, 2 hours is stored as 120.
            prefs.edit {
                putInt(K_SYNC_INTERVAL, migrated)
                remove(K_SYNC_INTERVAL_LEGACY)
            }
            return migrated
        }
        // With neither key present, the default is returned but not written, so a later change to
        // DEFAULT_SYNC_MINUTES still applies.
        return DEFAULT_SYNC_MINUTES
    }

    fun setSyncIntervalMinutes(ctx: Context, minutes: Int) =
        ctx.prefs.edit { putInt(K_SYNC_INTERVAL, minutes) }

    fun wifiOnly(ctx: Context): Boolean = ctx.prefs.getBoolean(K_WIFI_ONLY, true)
    fun setWifiOnly(ctx: Context, on: Boolean) = ctx.prefs.edit { putBoolean(K_WIFI_ONLY, on) }

    fun syncNotify(ctx: Context): Boolean = ctx.prefs.getBoolean(K_SYNC_NOTIFY, false)
    fun setSyncNotify(ctx: Context, on: Boolean) = ctx.prefs.edit { putBoolean(K_SYNC_NOTIFY, on) }

    fun autoFullText(ctx: Context): Boolean = ctx.prefs.getBoolean(K_AUTO_FULL_TEXT, true)
    fun setAutoFullText(ctx: Context, on: Boolean) = ctx.prefs.edit { putBoolean(K_AUTO_FULL_TEXT, on) }

    /** Whether the user's own AI key is in use; default OFF. */
    fun byoEnabled(ctx: Context): Boolean = ctx.prefs.getBoolean(K_BYO_ENABLED, false)

    /**
     * Only a missing value falls back to the default; an empty string saved through setAiEndpoint
     * is returned as is.
     */
    fun aiEndpoint(ctx: Context): String = ctx.aiPrefs.getString(K_AI_ENDPOINT, DEFAULT_AI_ENDPOINT) ?: DEFAULT_AI_ENDPOINT

    fun aiModel(ctx: Context): String = ctx.aiPrefs.getString(K_AI_MODEL, DEFAULT_AI_MODEL) ?: DEFAULT_AI_MODEL

    /** The stored live AI key, or empty when none is set. */
    fun aiKey(ctx: Context): String = ctx.aiPrefs.getString(K_AI_KEY, "") ?: ""

    /** Endpoint and model are stored trimmed. */
    fun setAiEndpoint(ctx: Context, value: String) =
        ctx.aiPrefs.edit { putString(K_AI_ENDPOINT, value.trim()) }

    fun setAiModel(ctx: Context, value: String) =
        ctx.aiPrefs.edit { putString(K_AI_MODEL, value.trim()) }

    /**
     * Stores the trimmed key both in the live slot and in the remembered BYO slot,
     * so a later toggle restores the latest edit rather than a stale backup.
     */
    fun setAiKey(ctx: Context, value: String) {
        ctx.aiPrefs.edit { putString(K_AI_KEY, value.trim()).putString(K_BYO_BACKUP, value.trim()) }
        ctx.prefs.edit { remove(K_BYO_BACKUP) } // drop any legacy copy
    }

    fun setByoEnabled(ctx: Context, enabled: Boolean) {
        ctx.prefs.edit { putBoolean(K_BYO_ENABLED, enabled) }
        // Enabling restores the remembered key into the live slot; disabling remembers
        // the live key and then clears the live slot.
        if (enabled) {
            val savedKey = savedByoKey(ctx)
            // An empty remembered key leaves the live slot untouched rather than blanking it.
            if (savedKey.isNotEmpty()) ctx.aiPrefs.edit { putString(K_AI_KEY, savedKey) }
        } else {
            val currentKey = aiKey(ctx)
            // An empty live key never overwrites the remembered one, so disabling twice keeps the
            // backup.
            if (currentKey.isNotEmpty()) ctx.aiPrefs.edit { putString(K_BYO_BACKUP, currentKey) }
            ctx.aiPrefs.edit { putString(K_AI_KEY, "") }
        }
    }

    /** Remembered key; a legacy copy in the general prefs is moved to the AI prefs. */
    private fun savedByoKey(ctx: Context): String {
        // The AI prefs copy takes precedence; the general prefs are consulted only when it is
        // empty.
        val saved = ctx.aiPrefs.getString(K_BYO_BACKUP, "").orEmpty()
        if (saved.isNotEmpty()) return saved
        val legacy = ctx.prefs.getString(K_BYO_BACKUP, "").orEmpty()
        if (legacy.isNotEmpty()) {
            ctx.aiPrefs.edit { putString(K_BYO_BACKUP, legacy) }
            ctx.prefs.edit { remove(K_BYO_BACKUP) }
        }
        // Empty when neither store holds a key.
        return legacy
    }

    /**
     * Removes a legacy copy of the remembered key from the general prefs, keeping it
     * in the AI prefs if no copy is stored there yet.
     */
    fun purgeLegacySecretCopies(ctx: Context) {
        // With nothing stored under the legacy key, there is nothing to remove.
        val legacy = ctx.prefs.getString(K_BYO_BACKUP, null) ?: return
        if (legacy.isNotEmpty()) {
            val migrated = ctx.aiPrefs.getString(K_BYO_BACKUP, "")
            // An existing backup in the AI prefs is never replaced by the legacy copy.
            if (migrated.isNullOrEmpty()) ctx.aiPrefs.edit { putString(K_BYO_BACKUP, legacy) }
        }
        // This also runs for an empty legacy value, so the legacy key is always gone afterwards.
        ctx.prefs.edit { remove(K_BYO_BACKUP) }
    }
}
