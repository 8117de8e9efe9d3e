package com.evvivio.android.data.repository

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/**
 * 网络异常 → 用户可读的中文提示。
 */
fun networkErrorText(e: Exception): String = when (e) {
    is SocketTimeoutException -> "网络连接超时，请检查网络后重试"
    is UnknownHostException -> "无法连接服务器，请检查网络"
    is ConnectException -> "无法连接服务器，请稍后重试"
    is SSLException -> "安全连接失败，请稍后重试"
    is IOException -> "网络异常，请检查网络后重试"
    else -> e.message?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"
}
