/*
 * Carries one user's account details and settings as an immutable value.
 */
package com.evvivio.android.data.model

import java.util.Date

/**
 * Email, avatar and bio may be null; both dates must be passed, having no defaults.
 */
data class UserProfile(
    val userId: String,
    val username: String,
    val email: String?,
    val avatarUrl: String?,
    val bio: String?,
    val registrationDate: Date,
    val lastLoginDate: Date,
    val isVerified: Boolean = false,
    val prefersDarkTheme: Boolean = false,
    val notificationsEnabled: Boolean = true,
    val autoSyncEnabled: Boolean = true,
    val autoSyncFrequency: Int = 60,
    val maxArticlesPerFeed: Int = 100,
    val maxCacheAge: Int = 7
)
