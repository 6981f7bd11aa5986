package com.example.myvpn.data.api

import com.example.myvpn.data.local.TokenStore
import okhttp3.Interceptor
import okhttp3.Response

/** Adds the stored bearer token to requests for baseUrl that carry no Authorization header. */
class AuthInterceptor(
    private val tokenStore: TokenStore,
    private val baseUrl: String
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val bearer = tokenStore.getBearerToken()
        if (bearer == null || request.header("Authorization") != null || !request.url.toString().startsWith(baseUrl)) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header("Authorization", bearer).build())
    }
}
