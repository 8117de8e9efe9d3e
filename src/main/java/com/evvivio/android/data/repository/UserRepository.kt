/*
 * Declares profile operations: load the profile, update its text and image URLs, and upload an
 * avatar from a Uri, each returning a Resource.
 */
package com.evvivio.android.data.repository

import android.net.Uri
import com.evvivio.android.data.model.AppUser
import com.evvivio.android.util.Resource

interface UserRepository {
    suspend fun getProfile(): Resource<AppUser>
    /**
     * Both URL parameters default to empty strings, so callers can pass only username and
     * signature.
     */
    suspend fun updateProfile(username: String, signature: String, avatarUrl: String = "", backgroundUrl: String = ""): Resource<AppUser>
    suspend fun uploadAvatar(uri: Uri): Resource<String>
}
