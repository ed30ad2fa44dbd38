/*
 * Holds the profile screen's state in read-only StateFlows backed by private mutable flows, filled
 * by requests launched in viewModelScope. load fetches the profile and, only when the response
 * code is 0, starts separate loads for the user's posts, favorited posts and rooms, which run
 * concurrently and may finish in any order. Each request is wrapped in runCatching, so a thrown
 * error or a nonzero code leaves the current value unchanged. update sends edited fields and, on
 * success, replaces the profile.
 */
package com.valvivo.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valvivo.common.model.Post
import com.valvivo.common.model.Room
import com.valvivo.common.model.UserProfile
import com.valvivo.datastore.AppPreferences
import com.valvivo.network.NetworkModule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ProfileViewModel : ViewModel() {
    private val _profile = MutableStateFlow<UserProfile?>(null)
    val profile: StateFlow<UserProfile?> = _profile.asStateFlow()

    private val _editing = MutableStateFlow(false)
    val editing: StateFlow<Boolean> = _editing.asStateFlow()

    private val _myPosts = MutableStateFlow<List<Post>>(emptyList())
    val myPosts: StateFlow<List<Post>> = _myPosts.asStateFlow()

    private val _myFavorites = MutableStateFlow<List<Post>>(emptyList())
    val myFavorites: StateFlow<List<Post>> = _myFavorites.asStateFlow()

    private val _myRooms = MutableStateFlow<List<Room>>(emptyList())
    val myRooms: StateFlow<List<Room>> = _myRooms.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // The three list loads start only after the profile is stored, so they are skipped
            // entirely when the profile call throws or returns a nonzero code.
            runCatching { NetworkModule.api.getProfile() }.onSuccess {
                if (it.code == 0) {
                    _profile.value = it.data
                    loadMyPosts()
                    loadMyFavorites()
                    loadMyRooms()
                }
            }
        }
    }

    fun loadMyPosts() {
        viewModelScope.launch {
            // A missing, non-numeric or failed user id read becomes 0; a stored "abc", for
            // example, gives 0, and the launch returns before any request is made.
            val uid = runCatching { AppPreferences.userId.first().toIntOrNull() ?: 0 }.getOrDefault(0)
            if (uid <= 0) return@launch
            runCatching { NetworkModule.api.getFeed(userId = uid) }.onSuccess { resp ->
                if (resp.code == 0) {
                    _myPosts.value = resp.data?.items ?: emptyList()
                }
            }
        }
    }

    fun loadMyFavorites() {
        viewModelScope.launch {
            runCatching { NetworkModule.api.getFeed(favorited = true) }.onSuccess { resp ->
                if (resp.code == 0) {
                    _myFavorites.value = resp.data?.items ?: emptyList()
                }
            }
        }
    }

    fun loadMyRooms() {
        viewModelScope.launch {
            runCatching { NetworkModule.api.listRooms() }.onSuccess { resp ->
                if (resp.code == 0) {
                    // Rooms are taken from the "items" key of the response map; a null map or an
                    // absent key clears the list to empty.
                    _myRooms.value = resp.data?.get("items") ?: emptyList()
                }
            }
        }
    }

    fun setEditing(v: Boolean) { _editing.value = v }
    /**
     * onDone runs only after a success with code 0, so on failure the caller is not notified and
     * editing stays on.
     */
    fun update(fields: Map<String, String>, onDone: () -> Unit) {
        viewModelScope.launch {
            runCatching { NetworkModule.api.updateProfile(fields) }.onSuccess {
                if (it.code == 0) {
                    _profile.value = it.data
                    _editing.value = false
                    onDone()
                }
            }
        }
    }
}
