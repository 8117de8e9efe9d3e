package com.evvivio.android.data.remote

import com.google.gson.reflect.TypeToken
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * API 사용 예시 - 실제 API 호출 방법을 보여주는 예시 코드
 * 실제 사용 시 이 클래스를 참고하여 각 도메인별 API 클래스를 생성하세요
 */
@Singleton
class ApiExample @Inject constructor(
    private val apiClient: ApiClient
) {
    
    /**
     * GET 요청 예시 - 게시물 목록 조회
     */
    suspend fun getPosts(): Result<List<Post>> = withContext(Dispatchers.IO) {
        // 예시용 제네릭 타입 사용 예시
        val listType = object : TypeToken<List<Post>>() {}.type
        // The anonymous TypeToken subclass keeps the full List<Post> type at runtime, which
        // generic erasure would otherwise reduce to a bare List. The call runs on Dispatchers.IO,
        // so callers may invoke it from the main thread.
        apiClient.get<List<Post>>("api/posts", typeOfT = listType)
    }
    
    /**
     * GET 요청 예시 - 특정 게시물 조회
     */
    suspend fun getPost(id: Int): Result<Post> = withContext(Dispatchers.IO) {
        // 예시용 제네릭 타입 사용 예시
        val postType = object : TypeToken<Post>() {}.type
        apiClient.get<Post>("api/posts/$id", typeOfT = postType)
    }
    
    /**
     * GET 요청 예시 - 쿼리 파라미터 사용
     */
    suspend fun searchPosts(query: String, limit: Int): Result<List<Post>> = withContext(Dispatchers.IO) {
        // The parameter values are strings, so limit is converted here; for example, limit 20 is
        // sent as "20".
        val params = mapOf(
            "q" to query,
            "limit" to limit.toString()
        )
        // 예시용 제네릭 타입 사용 예시
        val listType = object : TypeToken<List<Post>>() {}.type
        apiClient.get<List<Post>>("api/posts/search", queryParams = params, typeOfT = listType)
    }
    
    /**
     * POST 요청 예시 - 게시물 생성
     */
    suspend fun createPost(post: Post): Result<Post> = withContext(Dispatchers.IO) {
        // 예시용 제네릭 타입 사용 예시
        val postType = object : TypeToken<Post>() {}.type
        apiClient.post<Post>("api/posts", body = post, typeOfT = postType)
    }
    
    /**
     * PUT 요청 예시 - 게시물 수정
     */
    suspend fun updatePost(id: Int, post: Post): Result<Post> = withContext(Dispatchers.IO) {
        // 예시용 제네릭 타입 사용 예시
        val postType = object : TypeToken<Post>() {}.type
        apiClient.put<Post>("api/posts/$id", body = post, typeOfT = postType)
    }
    
    /**
     * 커스텀 헤더 사용 예시 - 인증 토큰 추가
     */
    suspend fun getPostsWithAuth(token: String): Result<List<Post>> = withContext(Dispatchers.IO) {
        // The token is placed after the "Bearer " prefix unchanged.
        val headers = mapOf(
            "Authorization" to "Bearer $token",
            "Accept" to "application/json"
        )
        // 예시용 제네릭 타입 사용 예시
        val listType = object : TypeToken<List<Post>>() {}.type
        apiClient.get<List<Post>>("api/posts", typeOfT = listType, headers = headers)
    }

    // 예시용 데이터 모델 (실제 사용 시 제거하고 실제 모델 사용)
    data class Post(
        val id: Int,
        val title: String,
        val content: String,
        val author: String
    )
}
