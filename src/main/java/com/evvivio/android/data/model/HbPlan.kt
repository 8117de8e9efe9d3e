/*
 * Defines three subscription plans, each pairing a product id with a display title, duration text
 * and whole-yuan price.
 */
package com.evvivio.android.data.model

enum class HbPlan(
    val productId: String,
    val title: String,
    val durationText: String,
    val priceYuan: Int
) {
    MONTHLY("evvivio.service.monthly", "月卡", "1 个月", 28),
    QUARTERLY("evvivio.service.quarterly", "季卡", "3 个月", 68),
    YEARLY("evvivio.service.yearly", "年卡", "12 个月", 198)
}
