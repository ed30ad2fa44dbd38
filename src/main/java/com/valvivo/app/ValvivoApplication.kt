/*
 * Runs process-wide startup: it stores the application context, registers three notification
 * channels and starts sync scheduling, and it sets up networking in the background from stored
 * preferences. The network step reads the saved base URL and token and initialises the network
 * module, then probes that URL. Only when the URL is unreachable and discovery returns an address
 * is that address saved and applied. Because this step runs on an IO coroutine, SyncScheduler.init
 * can run before the network module is initialised.
 */
package com.valvivo.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration
import com.valvivo.common.AppContextHolder
import com.valvivo.datastore.AppPreferences
import com.valvivo.network.BackendResolver
import com.valvivo.network.NetworkModule
import com.valvivo.sync.SyncScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ValvivoApplication : Application(), Configuration.Provider {
    // WorkManager 按需初始化（SyncScheduler 使用）
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AppContextHolder.init(this)

        // 通知渠道
        createNotificationChannels()

        // 协程初始化 NetworkModule + 后端发现
        CoroutineScope(Dispatchers.IO).launch {
            val baseUrl = AppPreferences.baseUrl.first()
            val token = AppPreferences.token.first()
            NetworkModule.init(baseUrl, token)
            // 探测当前 baseUrl 是否可达；若不可达则尝试发现后端并保存新地址
            val reachable = BackendResolver.probe(baseUrl)
            if (!reachable) {
                val discovered = BackendResolver.discover(this@ValvivoApplication, baseUrl)
                if (discovered != null) {
                    AppPreferences.setBaseUrl(discovered)
                    NetworkModule.setBaseUrl(discovered)
                    // The token is applied again after the base URL changes, using the value read
                    // at startup.
                    NetworkModule.setToken(token)
                }
            }
        }

        // 注册同步
        SyncScheduler.init(this)
    }

    /**
     * Creates the channels msg, booking and system with default, high and low importance. Creating
     * a channel whose id already exists does not change its importance.
     */
    private fun createNotificationChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        listOf(
            NotificationChannel("msg", "消息通知", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel("booking", "预约提醒", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel("system", "系统通知", NotificationManager.IMPORTANCE_LOW),
        ).forEach { nm.createNotificationChannel(it) }
    }
}
