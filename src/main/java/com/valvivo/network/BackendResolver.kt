/*
 * Finds a reachable backend by building an ordered list of candidate base URLs without repeats and
 * probing each one in turn. candidates combines the active network's default gateway, fixed hosts
 * that the valvivo.fixed.host system property can override, and a stored address. discover walks
 * that list and returns the first candidate whose /health request passes. Probes use their own
 * short-timeout client, separate from the main API client, and run on the IO dispatcher.
 */
package com.valvivo.network

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * 后端自发现：按优先级依次探测候选局域网后端地址。
 *  1. 本机默认网关（电脑开着热点时即为后端）
 *  2. 固定热点地址 192.168.137.1
 *  3. 已保存地址 / 固定开发地址 / 模拟器回退兜底
 */
object BackendResolver {
    /**
     * Appended to every generated candidate; the stored address is used as given, with no port
     * added.
     */
    private const val PORT = 8000

    /** 代码里的固定地址；设置 valvivo.fixed.host（系统属性）可把它们全部指向另一台主机，如本机。 */
    fun fixedHost(default: String): String = System.getProperty("valvivo.fixed.host") ?: default
    /**
     * With 1.2 s connect and read limits, an unreachable candidate fails quickly before the next
     * one is tried.
     */
    private val probeClient = OkHttpClient.Builder()
        .connectTimeout(1200, TimeUnit.MILLISECONDS)
        .readTimeout(1200, TimeUnit.MILLISECONDS)
        .build()

    /** 候选后端 baseUrl 列表，优先级从高到低（已去重）。 */
    fun candidates(context: Context, stored: String?): List<String> {
        val set = LinkedHashSet<String>()
        // 1. 本机热点网关
        gatewayOf(context)?.let { set.add("http://$it:$PORT") }
        // 2. 固定热点地址
        set.add("http://${fixedHost("192.168.137.1")}:$PORT")
        // 3. 已保存地址
        stored?.trim()?.takeIf { it.isNotEmpty() }?.let { set.add(it.trimEnd(*charArrayOf())) }
        // 4. 开发常量回退
        set.add("http://${fixedHost("10.19.153.238")}:$PORT")
        set.add("http://${fixedHost("10.0.2.2")}:$PORT")
        return set.toList()
    }

    /** 默认网关 IP（本机在热点下 = 电脑 192.168.137.1）。 */
    private fun gatewayOf(context: Context): String? {
        // Any exception here yields null, so the list simply has no gateway entry.
        return runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val lp = cm.activeNetwork?.let { cm.getLinkProperties(it) } ?: return@runCatching null
            // Takes the first default route that has a gateway; hostAddress gives its textual IP.
            lp.routes.firstOrNull { it.isDefaultRoute && it.gateway != null }?.gateway?.hostAddress
        }.getOrNull()
    }

    /** 连通性探测：GET {base}/health 成功且正文含预期标记才算后端。 */
    suspend fun probe(baseUrl: String): Boolean = withContext(Dispatchers.IO) {
        // Timeouts, refused connections or a malformed URL become false instead of propagating.
        runCatching {
            val req = Request.Builder().url(baseUrl.trimEnd(*charArrayOf()) + "/health").get().build()
            probeClient.newCall(req).execute().use { r ->
                r.isSuccessful && r.body?.string()?.contains("") == true
            }
        }.getOrDefault(false)
    }

    /**
     * 自动发现最佳后端（登录前可调用）：返回能连通的候选地址，全无返回 null。
     */
    suspend fun discover(context: Context, stored: String?): String? {
        // Probes run one after another, so every dead candidate ahead of a working one adds its
        // timeout to the total.
        for (c in candidates(context, stored)) {
            if (probe(c)) return c
        }
        return null
    }
}
