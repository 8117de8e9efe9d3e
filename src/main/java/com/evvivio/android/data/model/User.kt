/*
 * Holds a user's display fields and reading counters as one value.
 */
package com.evvivio.android.data.model

/**
 * Unset counters are zero; joinDate defaults to construction-time epoch milliseconds.
 */
data class User(
    val id: String,
    val username: String,
    val avatarUrl: String?,
    val bio: String?,
    val tag: String?,
    val isPremium: Boolean = false,
    val points: Int = 0,
    val readingStreak: Int = 0,
    val articlesRead: Int = 0,
    val feedCount: Int = 0,
    val bookmarkCount: Int = 0,
    val joinDate: Long = System.currentTimeMillis()
)
