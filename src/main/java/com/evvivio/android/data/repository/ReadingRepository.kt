/*
 * Fetches reading statistics by reading the current user's access token from AuthRepository,
 * sending it as a Bearer header, and returning the response's data field.
 */
package com.evvivio.android.data.repository

import com.evvivio.android.data.model.ReadingStatistics
import com.evvivio.android.data.remote.ReadingApiService
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ReadingRepository @Inject constructor(
    private val api: ReadingApiService,
    private val authRepository: AuthRepository
) {
    suspend fun getReadingStatistics(): ReadingStatistics {
        val token = authRepository.getCurrentUser()?.accessToken ?: ""
        return api.getReadingStatistics("Bearer $token").data
    }
}
