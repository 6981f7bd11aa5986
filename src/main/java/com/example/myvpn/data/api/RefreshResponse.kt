/*
 * Gson-parsed refresh reply holding a success flag and an access token that may be null.
 */
package com.example.myvpn.data.api

import com.google.gson.annotations.SerializedName

internal data class RefreshResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("accessToken") val accessToken: String?
)
