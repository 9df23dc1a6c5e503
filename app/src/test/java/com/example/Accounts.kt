/*
 * Creates, signs in and signs out test users through AuthViewModel. Usernames come from one
 * counter shared across all names, and each email is derived from its username, so any user can
 * later be signed in again from the username alone. Every action then drains the main looper so
 * its callbacks have run before the test continues.
 */
package com.example

import android.os.Looper
import com.example.viewmodel.AuthViewModel
import org.robolectric.Shadows.shadowOf

/**
 * Users for the tests, made through AuthViewModel as the registration screen does. The Firebase
 * stand-ins live as long as the test process, so every name is new.
 */
object Accounts {
    const val PASSWORD = "secret1"
    private var next = 0

    /**
     * Runs the tasks queued on the main looper, where the asynchronous results of the auth and
     * database calls get delivered.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The counter is shared, so the first call gives e.g. "anna0.25.us" and the next gives
     * "carl1.25.us". These names always fit UsernameValidator's pattern.
     */
    fun newName(name: String) = "$name${next++}.25.us"

    /**
     * Email and username are tied, so signIn needs only the username.
     */
    fun emailOf(username: String) = "$username@mail.ru"

    /** Registers a new user and leaves them signed in; returns the username. */
    fun register(name: String): String {
        val username = newName(name)
        AuthViewModel().run {
            email.value = emailOf(username)
            password.value = PASSWORD
            this.username.value = username
            displayName.value = name
            register()
        }
        idle()
        return username
    }

    fun signIn(username: String) {
        AuthViewModel().run {
            email.value = emailOf(username)
            password.value = PASSWORD
            login {}
        }
        idle()
    }

    fun signOut() {
        AuthViewModel().logout()
        idle()
    }
}
