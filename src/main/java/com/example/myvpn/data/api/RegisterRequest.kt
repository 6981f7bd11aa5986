/*
 * Registration body holding the email and password, serialized under their property names.
 */
package com.example.myvpn.data.api

data class RegisterRequest(
    val email: String,
    val password: String
)
