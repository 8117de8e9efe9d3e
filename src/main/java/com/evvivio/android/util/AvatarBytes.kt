/*
 * Turns a picked image into upload bytes. It decodes the stream, crops the centre square, scales
 * it down when it exceeds 512 px and writes it as JPEG at quality 90.
 */
package com.evvivio.android.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

/** 上传头像的边长上限（像素）。 */
private const val AVATAR_MAX_SIDE = 512

/**
 * 读出相册选中的图片，居中裁成方形、边长不超过 [AVATAR_MAX_SIDE]，编码为 JPEG 字节。
 * 读不出图片时抛出 [IOException]。
 */
fun prepareAvatarBytes(context: Context, uri: Uri): ByteArray {
    // A missing stream or an undecodable image both end in the IOException.
    val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IOException("无法读取图片")
    val side = minOf(source.width, source.height)
    // For a 4000×3000 photo, side is 3000 and the crop starts at x 500, y 0. A 300×400 image gives
    // side 300 with the crop starting at y 50.
    val square = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
    val target = minOf(side, AVATAR_MAX_SIDE)
    // Images at or below 512 px are not scaled, so 300 stays 300 while 3000 becomes 512.
    val scaled = if (target == side) square else Bitmap.createScaledBitmap(square, target, target, true)
    return ByteArrayOutputStream().use { out ->
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)
        out.toByteArray()
    }
}
