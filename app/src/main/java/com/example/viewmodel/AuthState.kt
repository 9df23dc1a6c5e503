/*
 * Represents the progress of an authentication request: idle, loading, succeeded, or failed with a
 * message.
 */
package com.example.viewmodel

sealed class AuthState {
    object Idle : AuthState()
    object Loading : AuthState()
    object Success : AuthState()
    data class Error(val message: String) : AuthState()
}
