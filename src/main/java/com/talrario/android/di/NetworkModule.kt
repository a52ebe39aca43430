/*
 * Provides the app's single HTTP stack through Hilt: one OkHttpClient feeds one Retrofit, which
 * creates the TalrarioApi. All three are singletons, so every API call shares the same
 * interceptors, timeouts and, in the proxy build, the local SOCKS route.
 */
package com.talrario.android.di

import android.util.Log
import com.talrario.android.BuildConfig
import com.talrario.android.data.api.AuthInterceptor
import com.talrario.android.data.api.RetryInterceptor
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.service.XrayEngine
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * Retrofit resolves endpoint paths against this and rejects a base URL whose path does not end
     * in a slash.
     */
    private const val BASE_URL = "https://service.example/api/v1/"

    @Provides
    @Singleton
    fun provideOkHttpClient(
        authInterceptor: AuthInterceptor,
        retryInterceptor: RetryInterceptor
    ): OkHttpClient {
        // Full request/response logging would expose auth data; only enabled in debug builds
        val logging = HttpLoggingInterceptor().apply {
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        }
        // Application interceptors run in the order added, so each request passes auth, then
        // retry, then logging before reaching the network.
        val builder = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(retryInterceptor)
            .addInterceptor(logging)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)

        // When this build flag is set, every API call goes through a SOCKS proxy on loopback at
        // the engine's port, so calls fail while nothing listens there.
        if (BuildConfig.IS_IRAN_BUILD) {
            Log.i("NetworkModule", "Iran build: OkHttpClient using SOCKS5 proxy 127.0.0.1:10808")
            builder.proxy(
                Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", XrayEngine.SOCKS5_PORT))
            )
        }

        return builder.build()
    }

    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    @Provides
    @Singleton
    fun provideTalrarioApi(retrofit: Retrofit): TalrarioApi =
        retrofit.create(TalrarioApi::class.java)
}
