package com.evvivio.android.data.remote

import com.google.gson.Gson
import java.lang.reflect.Type
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * API客户端
 * 使用Retrofit和OkHttp实现网络请求
 */
@Singleton
class ApiClient @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val gson: Gson
) {
    // 基础URL
    private val baseUrl = "https://api.example/"
    
    // 延迟创建ApiService
    private val apiService: ApiService by lazy {
        // Retrofit is built once, on the first request. The base URL must end with "/" or Retrofit
        // rejects it.
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
    }
    
    /**
     * 执行GET请求
     * @param path API路径
     * @param headers 请求头
     * @return 响应字符串
     */
    suspend fun get(
        path: String,
        headers: Map<String, String> = emptyMap()
    ): Result<String> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because reading the response body blocks.
        return@withContext try {
            handleResponse(apiService.get(path, headers))
        } catch (e: Exception) {
            // Network and IO errors are returned as failures instead of being thrown to the
            // caller.
            Result.failure(e)
        }
    }
    
    /**
     * 执行带查询参数的GET请求
     * @param path API路径
     * @param queryParams 查询参数
     * @param headers 请求头
     * @return 响应字符串
     */
    suspend fun get(
        path: String,
        queryParams: Map<String, String>,
        headers: Map<String, String> = emptyMap()
    ): Result<String> = withContext(Dispatchers.IO) {
        return@withContext try {
            handleResponse(apiService.get(path, queryParams, headers))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 执行GET请求并解析为指定类型
     * @param path API路径
     * @param typeOfT 响应类型
     * @param headers 请求头
     * @return 解析后的对象
     */
    suspend fun <T> get(
        path: String,
        typeOfT: Type,
        headers: Map<String, String> = emptyMap()
    ): Result<T> = withContext(Dispatchers.IO) {
        // mapCatching passes a failed request through unchanged and turns a Gson parse error into
        // a failure, so callers never see a thrown parse exception.
        return@withContext get(path, headers).mapCatching {
            gson.fromJson(it, typeOfT)
        }
    }
    
    /**
     * 执行带查询参数的GET请求并解析为指定类型
     * @param path API路径
     * @param queryParams 查询参数
     * @param typeOfT 响应类型
     * @param headers 请求头
     * @return 解析后的对象
     */
    suspend fun <T> get(
        path: String,
        queryParams: Map<String, String>,
        typeOfT: Type,
        headers: Map<String, String> = emptyMap()
    ): Result<T> = withContext(Dispatchers.IO) {
        return@withContext get(path, queryParams, headers).mapCatching {
            gson.fromJson(it, typeOfT)
        }
    }
    
    /**
     * 执行POST请求
     * @param path API路径
     * @param body 请求体对象
     * @param headers 请求头
     * @return 响应字符串
     */
    suspend fun post(
        path: String,
        body: Any?,
        headers: Map<String, String> = emptyMap()
    ): Result<String> = withContext(Dispatchers.IO) {
        return@withContext try {
            // A null body serializes to the JSON literal null rather than an empty request body.
            val jsonBody = gson.toJson(body)
            // Without a charset in the media type, the JSON text is encoded as UTF-8.
            val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
            handleResponse(apiService.post(path, requestBody, headers))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 执行POST请求并解析为指定类型
     * @param path API路径
     * @param body 请求体对象
     * @param typeOfT 响应类型
     * @param headers 请求头
     * @return 解析后的对象
     */
    suspend fun <T> post(
        path: String,
        body: Any?,
        typeOfT: Type,
        headers: Map<String, String> = emptyMap()
    ): Result<T> = withContext(Dispatchers.IO) {
        return@withContext post(path, body, headers).mapCatching {
            gson.fromJson(it, typeOfT)
        }
    }
    
    /**
     * 执行PUT请求
     * @param path API路径
     * @param body 请求体对象
     * @param headers 请求头
     * @return 响应字符串
     */
    suspend fun put(
        path: String,
        body: Any?,
        headers: Map<String, String> = emptyMap()
    ): Result<String> = withContext(Dispatchers.IO) {
        return@withContext try {
            val jsonBody = gson.toJson(body)
            val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
            handleResponse(apiService.put(path, requestBody, headers))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 执行PUT请求并解析为指定类型
     * @param path API路径
     * @param body 请求体对象
     * @param typeOfT 响应类型
     * @param headers 请求头
     * @return 解析后的对象
     */
    suspend fun <T> put(
        path: String,
        body: Any?,
        typeOfT: Type,
        headers: Map<String, String> = emptyMap()
    ): Result<T> = withContext(Dispatchers.IO) {
        return@withContext put(path, body, headers).mapCatching {
            gson.fromJson(it, typeOfT)
        }
    }
    
    /**
     * 处理响应
     * @param response 响应
     * @return 处理后的结果
     */
    private fun handleResponse(response: retrofit2.Response<ResponseBody>): Result<String> {
        return if (response.isSuccessful) {
            // A successful response with no body becomes success with an empty string, and Gson
            // parses an empty string to null, so the typed overloads can succeed with null.
            // string() reads the whole body and closes it, so it can be read only once.
            Result.success(response.body()?.string() ?: "")
        } else {
            // Any non-2xx status becomes an ApiException carrying the status code and error body,
            // or an empty string when there is no error body.
            Result.failure(ApiException(response.code(), response.errorBody()?.string() ?: ""))
        }
    }
    
    /**
     * API异常
     * @property code 状态码
     * @property errorBody 错误体
     */
    class ApiException(val code: Int, val errorBody: String) : Exception("API错误: 状态码 $code, 错误信息: $errorBody")
}
