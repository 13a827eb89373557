// In-memory stand-in for the Firebase Auth client (this project's runs and tests): accounts are
// email, password and uid kept in memory; listeners are called on the calling thread.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.instance

class FirebaseAuth private constructor() {
    fun interface AuthStateListener { fun onAuthStateChanged(auth: FirebaseAuth) }

    private class Account(val uid: String, val password: String)
    private val accounts = HashMap<String, Account>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile var currentUser: FirebaseUser? = null; private set

    /**
     * Calls the new listener at once on the calling thread; the real client delivers auth state
     * callbacks on the main thread.
     */
    fun addAuthStateListener(l: AuthStateListener) { listeners += l; l.onAuthStateChanged(this) }
    fun removeAuthStateListener(l: AuthStateListener) { listeners -= l }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = session {
        val key = checkEmail(email)
        val a = accounts[key] ?: fail("ERROR_USER_NOT_FOUND", "There is no user with this email.")
        if (a.password != password) fail("ERROR_WRONG_PASSWORD", "The password is invalid.")
        FirebaseUser(a.uid, key)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = session {
        val key = checkEmail(email)
        if (key in accounts) fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        if (password.length < 6) fail("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.")
        val uid = UUID.randomUUID().toString().replace("-", "").take(28)
        accounts[key] = Account(uid, password)
        FirebaseUser(uid, key)
    }

    /** Nothing is sent: succeeds for a known address, fails like the real client otherwise. */
    fun sendPasswordResetEmail(email: String): Task<Void?> = attempt {
        if (checkEmail(email) !in accounts) fail("ERROR_USER_NOT_FOUND", "There is no user with this email.")
        null
    }

    fun signOut() {
        val was = synchronized(this) { currentUser.also { currentUser = null } }
        if (was != null) changed()
    }

    internal fun deleteUser(u: FirebaseUser): Task<Void?> = attempt<Void?> {
        accounts.values.removeIf { it.uid == u.uid }
        null
    }.also { if (currentUser?.uid == u.uid) signOut() }

    internal fun reset() {
        synchronized(this) { accounts.clear() }
        listeners.clear()
        currentUser = null
    }

    /**
     * Tasks come back already complete, so await() never suspends here, unlike the real client,
     * whose calls finish asynchronously.
     */
    private fun <T> attempt(block: () -> T): Task<T> =
        try { Tasks.forResult(synchronized(this, block)) } catch (e: FirebaseAuthException) { Tasks.forException(e) }

    /** Signs [block]'s user in; listeners run after the lock is released, on the calling thread. */
    private fun session(block: () -> FirebaseUser): Task<AuthResult> =
        attempt { AuthResult(block().also { currentUser = it }) }.also { if (it.isSuccessful) changed() }

    private fun changed() = listeners.forEach { it.onAuthStateChanged(this) }

    private fun checkEmail(email: String): String {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        return email.lowercase()
    }

    /**
     * Every failure is the base FirebaseAuthException with an error code, where the real client
     * throws subclasses such as FirebaseAuthInvalidCredentialsException.
     */
    private fun fail(code: String, message: String): Nothing = throw FirebaseAuthException(code, message)

    internal companion object { val instance = FirebaseAuth() }
}

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    /** Removes the account; the user is signed out if it was the current one. */
    fun delete(): Task<Void?> = FirebaseAuth.instance.deleteUser(this)
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)
