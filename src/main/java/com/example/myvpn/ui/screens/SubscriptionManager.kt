/*
 * Holds the subscription and device state that screens observe, as private MutableStateFlows
 * exposed read-only. attach fills the device id from the settings provider. update rewrites the
 * flag, the plan and the day count from each profile result, or from null.
 */
package com.example.myvpn.ui.screens

import android.content.Context
import android.provider.Settings
import com.example.myvpn.data.model.SubscriptionStatus
import com.example.myvpn.data.model.UserProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The subscription state that the main screen shows, fed by every profile result. */
object SubscriptionManager {
    private val subscribed = MutableStateFlow(false)
    private val plan = MutableStateFlow("none")
    private val daysLeft = MutableStateFlow<Int?>(null)
    private val deviceId = MutableStateFlow<String?>(null)

    val isSubscribed: StateFlow<Boolean> = subscribed
    val currentPlan: StateFlow<String> = plan
    val currentDaysLeft: StateFlow<Int?> = daysLeft
    val currentDeviceId: StateFlow<String?> = deviceId

    /** Reads the device's ANDROID_ID. */
    fun attach(context: Context) {
        deviceId.value = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /** A null profile (logged out) clears the subscription. */
    fun update(profile: UserProfile?) {
        // The safe call makes a null profile count as inactive, so the !! below runs only with a
        // non-null profile.
        val active = profile?.subscriptionStatus == SubscriptionStatus.ACTIVE
        subscribed.value = active
        // The plan enum's name is lowercased, so a plan named MONTHLY reads "monthly".
        plan.value = if (active) profile!!.planType.name.lowercase() else "none"
        daysLeft.value = if (active) profile!!.daysRemaining else null
    }
}
