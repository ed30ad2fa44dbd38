/*
 * Holds the process-wide Retrofit setup: a mutable base URL and bearer token, one shared OkHttp
 * client and one Gson instance. init builds Retrofit from the current fields. getApi, when called
 * before any init, first loads the base URL and token from AppPreferences by blocking on their
 * flows. The auth interceptor reads the token on each request, so setToken works without a
 * rebuild, while a new base URL needs init. The URL helpers derive absolute HTTP and WebSocket
 * addresses from the same base.
 */
package com.valvivo.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.valvivo.datastore.AppPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object NetworkModule {
    /**
     * Used by init and the URL helpers until an argument or the stored preference replaces it.
     */
    private var baseUrl = "http://${BackendResolver.fixedHost("10.19.153.238")}:8000"
    private var token = ""
    private var retrofit: Retrofit? = null

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * The field is read when each request runs, so a token set later applies to every call made
     * after that. An empty token sends no header.
     */
    private val authInterceptor = Interceptor { chain ->
        val req = chain.request().newBuilder().apply {
            if (token.isNotEmpty()) addHeader("Authorization", "Bearer $token")
        }.build()
        chain.proceed(req)
    }

    /**
     * Every rebuilt Retrofit shares this one client and its interceptors.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * LONG_OR_DOUBLE makes untyped numbers decode as Long when integral, so 3 becomes 3L rather
     * than 3.0.
     */
    private val gson: Gson = GsonBuilder()
        .setLenient()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .create()

    fun init(url: String? = null, token: String? = null) {
        url?.let { baseUrl = it }
        token?.let { this@NetworkModule.token = it }
        retrofit = Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    fun setToken(t: String) { token = t }
    fun setBaseUrl(url: String) {
        // Rebuilt at once, so the lazy load below can't put the stored address back.
        init(url)
    }

    /** 当前后端根地址，供拼 WS / 相对路径用。 */
    fun currentBaseUrl(): String = baseUrl.trimEnd(*charArrayOf())

    /**
     * 把后端返回的相对路径（如 /uploads/images/xxx.jpg 或站内 /api/... 链接）
     * 拼成可直接加载的完整 URL。已是 http(s):// 完整地址则原样返回。
     */
    fun resolveUrl(path: String?): String {
        // Null or empty input gives an empty string, not the base.
        if (path.isNullOrEmpty()) return ""
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        val base = currentBaseUrl()
        return if (path.startsWith("/")) base + path else "$base/$path"
    }

    /** WebSocket 用的主机基址（去掉 http:// 或 https:// 协议前缀后重新加前缀）。 */
    fun wsBaseUrl(): String {
        val b = currentBaseUrl()
        return when {
            b.startsWith("https://") -> "wss://" + b.removePrefix("https://")
            b.startsWith("http://") -> "ws://" + b.removePrefix("http://")
            else -> b
        }
    }

    /**
     * The property's default getter would be getApi(), which clashes on the JVM with the function
     * below.
     */
    @get:JvmName("api")
    val api: ValvivoApi get() = getApi()

    fun getApi(): ValvivoApi {
        // retrofit is null only until the first init, so the stored preferences are read at most
        // once, and never after setBaseUrl or init has run.
        if (retrofit == null) {
            // Lazy init with current values from DataStore
            runBlocking {
                baseUrl = AppPreferences.baseUrl.first()
                token = AppPreferences.token.first()
            }
            init()
        }
        // Each call creates a new proxy, all backed by the same Retrofit and client.
        return retrofit!!.create(ValvivoApi::class.java)
    }
}
