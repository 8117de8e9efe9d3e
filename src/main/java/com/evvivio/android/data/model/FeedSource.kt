/*
 * One subscribed feed with its fetch settings; id defaults to 0, lastFetched to the time of
 * creation, and a new source starts active and user-added.
 */
package com.evvivio.android.data.model

import java.util.Date

/**
 * Equality covers every constructor field, so a change in unreadCount or lastFetched makes two
 * copies unequal.
 */
data class FeedSource(
    val id: Long = 0,
    
    val title: String,
    
    val description: String?,
    
    val feedUrl: String,
    
    val siteUrl: String?,
    
    val iconUrl: String?,
    
    val category: String?,
    
    val language: String?,
    
    val createdAt: Date?,
    
    val updatedAt: Date?,
    
    val lastFetched: Date = Date(),
    
    val isActive: Boolean = true,

    val updateFrequency: Int = 60,
    
    val unreadCount: Int = 0, // Contador de não lidos
    
    val userAdded: Boolean = true, // Se foi adicionado pelo usuário
    
    val sortOrder: Int = 0
)
