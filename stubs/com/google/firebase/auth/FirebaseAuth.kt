// Stand-in for Firebase Authentication, which no registry serves: a plain sign-in service that keeps
// its accounts in memory for the life of the process. Only the members the app calls.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser(val uid: String, val email: String?)

class AuthResult(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(val password: String, val user: FirebaseUser)

    private val accounts = mutableMapOf<String, Account>()
    private val listeners = mutableListOf<AuthStateListener>()
    private val main = Handler(Looper.getMainLooper())

    var currentUser: FirebaseUser? = null
        private set

    /** Like the real service, the listener hears the current state at once, then every change. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        main.post { listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    /**
     * Checks neither email format nor password length, unlike Firebase Authentication, which
     * rejects a malformed address and a password under six characters. A taken email fails here
     * with a plain Exception rather than FirebaseAuthUserCollisionException.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.lowercase()
        if (key in accounts) return Tasks.forException(Exception("This email is already registered"))
        val account = Account(password, FirebaseUser(UUID.randomUUID().toString(), email))
        accounts[key] = account
        return signIn(account.user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.lowercase()]
        if (account == null || account.password != password) {
            return Tasks.forException(Exception("Wrong email or password"))
        }
        return signIn(account.user)
    }

    fun signOut() {
        currentUser = null
        changed()
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        changed()
        return Tasks.forResult(AuthResult(user))
    }

    private fun changed() = listeners.toList().forEach { main.post { it.onAuthStateChanged(this) } }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}
