/*
 * Closed set of authentication states, where only Error carries data, a message.
 */
package com.valvivo.feature.auth

sealed class AuthState {
    object Idle : AuthState()
    object Loading : AuthState()
    object Success : AuthState()
    object LoggedOut : AuthState()
    data class Error(val message: String) : AuthState()
}
