/*
 * Gson request body that carries a refresh token under the JSON key refreshToken.
 */
package com.example.myvpn.data.api

import com.google.gson.annotations.SerializedName

internal data class RefreshRequest(
    @SerializedName("refreshToken") val refreshToken: String
)
