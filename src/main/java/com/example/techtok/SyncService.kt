/*
 * Runs as a foreground service that turns Firestore changes into local notifications while the app
 * is not in the foreground. onStartCommand checks for a signed-in user and the background setting,
 * promotes the service to the foreground, and starts the listeners once. listen sets up two
 * sources: a coroutine that collects the chat list, and a snapshot listener on the user's
 * notifications subcollection. Both sources skip their first delivery so that existing data is not
 * announced. onDestroy removes the snapshot listener and cancels the coroutine scope.
 */
package com.example.techtok

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Фоновая служба уведомлений: пока приложение свёрнуто, следит за диалогами
 * и системными уведомлениями пользователя и показывает уведомления о новых.
 */
class SyncService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; onDestroy cancels the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var notifReg: ListenerRegistration? = null
    /**
     * Repeated onStartCommand calls, such as sticky restarts, must not register a second set of
     * listeners.
     */
    private var started = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val uid = Firebase.auth.currentUser?.uid
        // With no user or with the setting off, the service stops and asks not to be restarted.
        if (uid == null || !AppSettings.bgNotifications) { stopSelf(); return START_NOT_STICKY }
        Notifier.ensureChannels(this)
        // If foreground promotion throws, the error is swallowed and listening still starts.
        runCatching {
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
            ServiceCompat.startForeground(this, 1, Notifier.ongoing(this), type)
        }
        if (!started) { started = true; listen(uid) }
        return START_STICKY
    }

    private fun listen(uid: String) {
        // Сообщения: следим за диалогами и реагируем только на НОВЫЕ входящие,
        // пока приложение свёрнуто.
        scope.launch {
            // Holds each chat's last seen unread count; names caches the lookups, including the
            // fallback name.
            val lastUnread = mutableMapOf<String, Int>()
            val names = mutableMapOf<String, String>()
            var first = true
            BlockStore.load(uid)
            Db.listenChats(uid).collect { chats ->
                val hidden = BlockStore.hidden
                for (c in chats) {
                    val other = c.other(uid)
                    val unread = c.unread(uid)
                    val prev = lastUnread[c.id] ?: 0
                    lastUnread[c.id] = unread
                    // Worked example: with prev 2 and unread 3 a notification is shown; a later 3
                    // is skipped. The first emission only records counts.
                    if (first || unread <= prev || unread == 0 || c.lastSenderId == uid) continue
                    if (other in hidden || other in AppSettings.muted || AppState.foreground) continue
                    val name = names.getOrPut(other) {
                        runCatching { Db.profile(other)?.username }.getOrNull() ?: "Сообщение"
                    }
                    val text = if (c.status == "pending") "Запрос на переписку" else c.lastMessage.ifEmpty { "Новое сообщение" }
                    // The chat id hash gives every message of one chat the same notification id.
                    Notifier.show(this@SyncService, c.id.hashCode(), "@$name", text, "messages")
                }
                first = false
            }
        }
        // Системные уведомления.
        var firstNotifications = true
        notifReg = Firebase.firestore.collection("users").document(uid)
            .collection("notifications")
            .addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                // Firestore reports all existing documents as ADDED in the first snapshot, so that
                // snapshot only clears the flag.
                val live = !firstNotifications && !AppState.foreground
                if (live) for (ch in snap.documentChanges) {
                    if (ch.type == DocumentChange.Type.ADDED) {
                        val x = ch.document.data
                        Notifier.show(this, ch.document.id.hashCode(),
                            x["title"] as? String ?: "TechTok", x["text"] as? String ?: "", "system")
                    }
                }
                firstNotifications = false
            }
    }

    override fun onDestroy() { notifReg?.remove(); scope.cancel(); super.onDestroy() }
}
