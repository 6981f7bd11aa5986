/*
 * Builds one shared Retrofit ApiService over OkHttp, with default Gson conversion and 8-second
 * timeouts. initialize creates an AuthInterceptor from a TokenStore. It must run before apiService
 * is first read, because the lazy service captures its client, and that client's interceptors,
 * only once.
 */
package com.example.myvpn.data.api

import android.content.Context
import com.example.myvpn.data.local.TokenStore
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private const val BASE_URL = "https://vpn-service.example/api/"

    // Логирование HTTP отключено
    private val loggingInterceptor: HttpLoggingInterceptor =
        HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }

    private val gson = GsonBuilder()
        .create()

    /**
     * The first read builds the service and fixes its client, so a later call to initialize never
     * reaches it.
     */
    val apiService: ApiService by lazy { buildApiService() }

    private var authInterceptor: AuthInterceptor? = null

    private fun buildApiService(): ApiService {
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        return retrofit.create(ApiService::class.java)
    }

    /**
     * As a getter, each read builds a new client; the auth interceptor is added after logging, and
     * only if initialize has already run.
     */
    private val okHttpClient: OkHttpClient
        get() {
            val builder = OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                // Короткие таймауты: 8 секунд.
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
            authInterceptor?.let { builder.addInterceptor(it) }
            return builder.build()
        }

    fun initialize(context: Context) {
        val tokenStore = TokenStore(context)
        authInterceptor = AuthInterceptor(tokenStore, BASE_URL)
    }
}
