/*
 * Persists login, server and notification settings in one Preferences DataStore and exposes each
 * as a Flow that supplies a default when the key is unset. Each setter performs one atomic edit
 * and returns the resulting snapshot. The context comes from AppContextHolder, so it must be set
 * before AppPreferences is first used.
 */
package com.valvivo.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.valvivo.common.AppContextHolder
import com.valvivo.network.BackendResolver
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore per process for this file name; opening a second DataStore on
 * the same file elsewhere would conflict.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "valvivo_prefs")

object AppPreferences {
    private val KEY_TOKEN = stringPreferencesKey("token")
    private val KEY_USER_ID = stringPreferencesKey("user_id")
    private val KEY_BASE_URL = stringPreferencesKey("base_url")
    private val KEY_NOTIFY_MSG = booleanPreferencesKey("notify_msg")
    private val KEY_NOTIFY_BOOKING = booleanPreferencesKey("notify_booking")
    private val KEY_DEFAULT_VISIBILITY = stringPreferencesKey("default_visibility")

    // Backed by the Context.dataStore extension declared at file level
    private val dataStore: DataStore<Preferences> get() = context.dataStore

    // Each flow emits again on any change to the store, even when its own key is unchanged; an
    // absent token or user id reads as an empty string.
    val token: Flow<String> = dataStore.data.map { it[KEY_TOKEN] ?: "" }
    val userId: Flow<String> = dataStore.data.map { it[KEY_USER_ID] ?: "" }
    // With no stored URL, this falls back to an http address built from BackendResolver.fixedHost
    // on port 8000.
    val baseUrl: Flow<String> = dataStore.data.map { it[KEY_BASE_URL] ?: "http://${BackendResolver.fixedHost("10.19.153.238")}:8000" }
    val notifyMsg: Flow<Boolean> = dataStore.data.map { it[KEY_NOTIFY_MSG] ?: true }
    val notifyBooking: Flow<Boolean> = dataStore.data.map { it[KEY_NOTIFY_BOOKING] ?: true }
    val defaultVisibility: Flow<String> = dataStore.data.map { it[KEY_DEFAULT_VISIBILITY] ?: "public" }

    suspend fun setToken(token: String): Preferences {
        return dataStore.edit { it[KEY_TOKEN] = token }
    }

    suspend fun setUserId(id: String): Preferences {
        return dataStore.edit { it[KEY_USER_ID] = id }
    }

    suspend fun setBaseUrl(url: String): Preferences {
        return dataStore.edit { it[KEY_BASE_URL] = url }
    }

    suspend fun setNotifyMsg(enabled: Boolean): Preferences {
        return dataStore.edit { it[KEY_NOTIFY_MSG] = enabled }
    }

    suspend fun setNotifyBooking(enabled: Boolean): Preferences {
        return dataStore.edit { it[KEY_NOTIFY_BOOKING] = enabled }
    }

    suspend fun setDefaultVisibility(visibility: String): Preferences {
        return dataStore.edit { it[KEY_DEFAULT_VISIBILITY] = visibility }
    }

    suspend fun clear(): Preferences {
        // This removes every key, so afterwards the flows report their defaults, such as true for
        // both notify flags and public visibility.
        return dataStore.edit { it.clear() }
    }

    private val context: Context get() = AppContextHolder.context
}
