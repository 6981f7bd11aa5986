package com.example.myvpn.data.model

enum class SubscriptionStatus {
    ACTIVE, EXPIRED, CANCELLED, NONE;

    companion object {
        /** Case-insensitive; null or an unknown value gives NONE. */
        fun fromString(value: String?): SubscriptionStatus =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: NONE
    }
}

enum class SubscriptionPlan {
    TRIAL, MONTHLY, YEARLY, NONE;

    companion object {
        /** Case-insensitive; null or an unknown value gives NONE. */
        fun fromString(value: String?): SubscriptionPlan =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: NONE
    }
}

data class UserProfile(
    val userName: String,
    val subscriptionStatus: SubscriptionStatus,
    val planType: SubscriptionPlan,
    val endDate: String?,
    val daysRemaining: Int,
    val autoRenew: Boolean
)
