/*
 * Represents the state of a generic operation: idle, running, succeeded, or failed with a message.
 */
package com.example.viewmodel

sealed class OperationState {
    object Idle : OperationState()
    object Loading : OperationState()
    object Success : OperationState()
    data class Error(val message: String) : OperationState()
}
