/*
 * AuthViewModel holds Compose-observable sign-in state and is driven by a FirebaseAuth state
 * listener. Each auth change runs load, which reads the user's record through Db.profile and signs
 * out banned accounts. For a valid profile, load saves any stashed password, launches follow-up
 * setup calls and attaches Firestore snapshot listeners on the user document and on this device's
 * document. Those listeners sign out when the profile becomes banned, the reloginNonce changes or
 * the device is marked revoked. signIn stamps lastLoginAttempt and stashes the password so load
 * can tell an active login from an automatic one. Two top-level Db extensions copy a privacy flag
 * onto up to 400 of the user's videos in one batch write.
 */
package com.example.techtok

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Firebase
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class AuthViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * A getter, so the Application is fetched on each use rather than stored.
     */
    private val ctx get() = getApplication<Application>()
    private val auth: FirebaseAuth get() = Firebase.auth

    var profile: UserProfile? by mutableStateOf(null); private set
    var ready by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set
    /**
     * Unlike the fields above, error and info have public setters, so the UI can clear them after
     * showing them.
     */
    var error: String? by mutableStateOf(null)
    var info: String? by mutableStateOf(null)
    // Akkaunt bloklangan — error'dan alohida
    var banned by mutableStateOf(false); private set
    var banReason by mutableStateOf(""); private set
    var kickedNote: String? by mutableStateOf(null)  // seans majburan tugatilganda

    /**
     * Held only between a sign-in or register call and the next load that finds a profile, then
     * saved and cleared. Failure paths clear it too.
     */
    private var pendingPassword: String? = null
    /**
     * Starts at 0, so on a cold start the time since it is far above 20000 ms and an automatic ban
     * sign-out stays silent.
     */
    private var lastLoginAttempt = 0L
    private var userReg: ListenerRegistration? = null
    private var deviceReg: ListenerRegistration? = null
    /**
     * Null means no user snapshot has arrived yet. The first snapshot's nonce becomes the baseline
     * for later comparisons.
     */
    private var knownNonce: String? = null

    /**
     * Also clears knownNonce, so the next watchSession takes a fresh baseline instead of comparing
     * against another session's value.
     */
    private fun stopSession() { userReg?.remove(); deviceReg?.remove(); userReg = null; deviceReg = null; knownNonce = null }

    /**
     * FirebaseAuth also fires this once when it is added, so init alone triggers the first load.
     */
    private val listener = FirebaseAuth.AuthStateListener { a -> viewModelScope.launch { load(a.currentUser) } }

    init {
        auth.addAuthStateListener(listener)
    }

    /**
     * Removing the listener keeps auth callbacks from launching work after viewModelScope is
     * cancelled.
     */
    override fun onCleared() { auth.removeAuthStateListener(listener); stopSession() }

    private suspend fun load(user: FirebaseUser?) {
        if (user == null) {
            stopSession()
            profile = null
            Notifier.stopService(ctx)
            ready = true; return
        }
        // Any failure becomes null. The user stays signed in with no profile, and ready still
        // turns true.
        val p = runCatching { Db.profile(user.uid) }.getOrNull()
        if (p?.banned == true) {
            // Bloklangan faqat AKTIV KIRISHDA ko'rsatiladi. Avtokirish (app ochilganda) bloklangan
            // akkauntni jim chiqaradi.
            if (System.currentTimeMillis() - lastLoginAttempt < 20000) {
                // Example: signIn at time T and load at T+3000 gives 3000 < 20000, so the ban is
                // shown.
                banned = true; banReason = p.banReason
            }
            // auth.signOut fires the auth listener again with a null user, which runs the null
            // branch above.
            profile = null; stopSession(); auth.signOut(); ready = true; return
        }
        profile = p
        if (p != null) {
            // Kirish muvaffaqiyatli — pending parolni saqlaymiz
            pendingPassword?.let { pw ->
                AppSettings.saveAccount(user.email ?: "", pw)
                pendingPassword = null
            }
            // Firestore bilan bog'liq ishlar alohida coroutine'da.
            viewModelScope.launch {
                // These calls run in order inside their own coroutine, so ready and the session
                // watch are not held back by them.
                Db.ensureUsernameClaim(p.id, p.username)
                BlockStore.load(p.id)
                Interests.load(p.id)
                DeviceService.register(p.id, AppSettings.deviceId)
                Db.backfillAuthorPrivate(p.id, p.isPrivate)
            }
            // watchSession is reached on every successful load, including refreshProfile. It calls
            // stopSession first, so listeners never pile up.
            watchSession(p.id)
            // Bildirishnoma xizmati faqat kirilganda
            Notifier.startServiceIfNeeded(ctx)
        }
        ready = true
    }

    private fun watchSession(uid: String) {
        stopSession()
        userReg = Firebase.firestore.collection("users").document(uid)
            .addSnapshotListener { snap, _ ->
                val data = snap?.data ?: return@addSnapshotListener
                val np = UserProfile.from(uid, data)
                if (np != null) {
                    if (np.banned) {
                        kickedNote = "Аккаунт заблокирован" + if (np.banReason.isNotEmpty()) ": ${np.banReason}" else ""
                        signOut(); return@addSnapshotListener
                    }
                    profile = np
                }
                // Nonce o'zgarsa — qayta kirish so'ralgan.
                val nonce = data["reloginNonce"] as? String ?: ""
                if (knownNonce == null) knownNonce = nonce
                else if (nonce != knownNonce) {
                    kickedNote = "Администратор попросил войти в аккаунт заново"; signOut()
                }
            }
        deviceReg = Firebase.firestore.collection("users").document(uid)
            .collection("devices").document(AppSettings.deviceId)
            .addSnapshotListener { snap, _ ->
                val revoked = (snap?.data?.get("revoked") as? Boolean) ?: false
                if (revoked) { kickedNote = "Сеанс на этом устройстве завершён"; signOut() }
            }
    }

    fun refreshProfile() { viewModelScope.launch { load(auth.currentUser) } }

    /**
     * This does not call load; the auth listener does that after a successful sign-in.
     */
    fun signIn(email: String, password: String) = viewModelScope.launch {
        busy = true; banned = false; info = null; kickedNote = null
        lastLoginAttempt = System.currentTimeMillis()
        pendingPassword = password   // faqat muvaffaqiyatli bo'lsa (load) saqlanadi
        try {
            auth.signInWithEmailAndPassword(email.trim().lowercase(), password).await()
            error = null
        } catch (e: Exception) {
            // Cleared so that a later unrelated load cannot save a password that failed.
            pendingPassword = null
            error = friendly(e)
        }
        busy = false
    }

    fun register(email: String, password: String, username: String) = viewModelScope.launch {
        val e = email.trim().lowercase()
        val h = username.trim().lowercase()
        // Validation happens before busy is set, so a rejected form never flips the busy flag.
        if (!Config.handleRegex.matches(h)) { error = "Ник: 3–24 символа, латиница, цифры, _ и ."; return@launch }
        if (password.length < 8) { error = "Пароль минимум 8 символов"; return@launch }
        busy = true
        var user: FirebaseUser? = null
        try {
            pendingPassword = password   // load -> saveAccount orqali saqlanadi
            val res = auth.createUserWithEmailAndPassword(e, password).await()
            user = res.user
            // The auth account is created before the handle check. A taken handle throws, and the
            // catch deletes that new account.
            if (!Db.isUsernameFree(h)) throw AppError("Этот ник уже занят")
            Db.createProfile(user!!.uid, h)
            error = null
            // Called directly as well as through the auth listener, so load can run twice for one
            // registration.
            load(user)
        } catch (ex: Exception) {
            pendingPassword = null
            // user is still null if account creation failed. Delete errors are ignored so the
            // original error is the one shown.
            runCatching { user?.delete()?.await() }
            error = friendly(ex)
        }
        busy = false
    }

    // Saqlangan akkauntga o'tish.
    fun switchTo(a: SavedAccount) = viewModelScope.launch {
        // Joriy akkauntdan shu qurilmani olib tashlaymiz.
        runCatching { profile?.let { DeviceService.remove(it.id, AppSettings.deviceId) } }
        // The device is removed while the old account is still signed in, and only then is auth
        // dropped.
        stopSession()
        BlockStore.reset()
        auth.signOut()
        // signIn launches its own coroutine, so this returns before the new sign-in finishes.
        signIn(a.email, a.password)
    }

    // Parolni tiklash emaili.
    fun resetPassword(email: String) = viewModelScope.launch {
        val e = email.trim().lowercase()
        if (e.isEmpty()) { error = "Введи почту, на которую пришлём письмо"; return@launch }
        try {
            auth.sendPasswordResetEmail(e).await()
            error = null
            info = "Письмо для смены пароля отправлено на $e"
        } catch (ex: Exception) { info = null; error = friendly(ex) }
    }

    fun signOut() {
        // The uid is captured now because auth.signOut below clears currentUser.
        val uid = auth.currentUser?.uid
        BlockStore.reset()
        stopSession()
        // Interestlarni yuborib, qurilmani olib tashlab, keyin chiqamiz.
        viewModelScope.launch {
            // The flush and device removal come before auth.signOut so they still run under the
            // signed-in user.
            Interests.flushNow()
            if (uid != null) DeviceService.remove(uid, AppSettings.deviceId)
            auth.signOut()
        }
    }

    private fun friendly(e: Exception): String = when (e) {
        is AppError -> e.message ?: "Ошибка"
        is FirebaseNetworkException -> "Нет интернета. Проверь соединение"
        is FirebaseAuthException -> when (e.errorCode) {
            "ERROR_INVALID_CREDENTIAL", "ERROR_USER_NOT_FOUND", "ERROR_WRONG_PASSWORD" -> "Неверная почта или пароль"
            "ERROR_EMAIL_ALREADY_IN_USE" -> "Эта почта уже зарегистрирована"
            "ERROR_WEAK_PASSWORD" -> "Слишком простой пароль (минимум 8 символов)"
            "ERROR_INVALID_EMAIL" -> "Некорректная почта"
            "ERROR_TOO_MANY_REQUESTS" -> "Слишком много попыток. Подожди немного"
            "ERROR_USER_DISABLED" -> "Аккаунт отключён"
            else -> e.localizedMessage ?: "Ошибка входа"
        }
        else -> e.localizedMessage ?: "Ошибка"
    }
}

/** Copies the author's private flag onto their videos that don't have it yet. */
suspend fun Db.backfillAuthorPrivate(uid: String, value: Boolean) {
    try {
        // Only the first 400 matching videos are checked per call. Any failure is swallowed by the
        // surrounding catch.
        val snap = fs.collection("videos")
            .whereEqualTo("authorId", uid).limit(400).get().await()
        // Explicit false is kept; only absent or null values are filled.
        val missing = snap.documents.filter { it.data?.get("authorPrivate") == null }
        // With nothing to fill, no batch is created or committed.
        if (missing.isEmpty()) return
        val b = fs.batch()
        missing.forEach { b.update(it.reference, "authorPrivate", value) }
        b.commit().await()
    } catch (_: Throwable) {}
}

/** Updates a boolean flag on the user's doc; "isPrivate" is also
 *  propagated onto the user's videos. */
suspend fun Db.setFlag(uid: String, key: String, value: Boolean) {
    // Failures here propagate; the video update below is best-effort.
    fs.collection("users").document(uid).update(key, value).await()
    // Only isPrivate reaches the videos, and it overwrites authorPrivate on every fetched video,
    // not just the missing ones.
    if (key != "isPrivate") return
    try {
        val snap = fs.collection("videos")
            .whereEqualTo("authorId", uid).limit(400).get().await()
        if (snap.documents.isEmpty()) return
        val b = fs.batch()
        snap.documents.forEach { b.update(it.reference, "authorPrivate", value) }
        b.commit().await()
    } catch (_: Throwable) {}
}
