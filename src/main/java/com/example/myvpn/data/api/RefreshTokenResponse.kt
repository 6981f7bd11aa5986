/*
 * Refresh reply whose access token is read from the JSON key access_token; error may be null.
 */
package com.example.myvpn.data.api

import com.google.gson.annotations.SerializedName

data class RefreshTokenResponse(
	val success: Boolean,
	@SerializedName("access_token") val accessToken: String?,
	val error: String?
)
