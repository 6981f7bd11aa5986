/*
 * Plain refresh-token body; without an annotation, Gson uses the property name as the key.
 */
package com.example.myvpn.data.api

data class RefreshTokenRequest(
	val refreshToken: String
)
