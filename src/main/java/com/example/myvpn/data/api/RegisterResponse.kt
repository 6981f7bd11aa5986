/*
 * Registration reply in which user_id maps to userId, and message and error may be null.
 */
package com.example.myvpn.data.api

import com.google.gson.annotations.SerializedName

data class RegisterResponse(
	val success: Boolean,
	@SerializedName("user_id") val userId: String?,
	val message: String?,
	val error: String?
)
