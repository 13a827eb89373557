/*
 * Keeps two id sets that mirror Firestore subcollections and exposes them as state flows for
 * observers. load replaces both sets from the server, and set writes a block or unblock to both
 * users' documents. reset empties both sets, and until load succeeds they stay empty.
 */
package com.example.techtok

import com.google.firebase.Timestamp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.tasks.await

/**
 * Holds who the signed-in user has blocked (`users/{me}/blocked`) and who
 * has blocked them (`users/{me}/blockedBy`).
 */
object BlockStore {
    val blocked = MutableStateFlow<Set<String>>(emptySet())
    val blockedBy = MutableStateFlow<Set<String>>(emptySet())

    /** Ids blocked in either direction. */
    val hidden: Set<String>
        get() = blocked.value + blockedBy.value

    /**
     * Each document id in a subcollection is taken as a user id; if either read throws, the sets
     * keep their earlier values, so blocked may already be refreshed while blockedBy is not.
     */
    suspend fun load(uid: String) {
        val mine = Db.fs.collection("users").document(uid)
        try {
            blocked.value = mine.collection("blocked").get().await()
                .documents.map { it.id }.toSet()
            blockedBy.value = mine.collection("blockedBy").get().await()
                .documents.map { it.id }.toSet()
        } catch (_: Throwable) {
            // Best-effort: load errors are ignored.
        }
    }

    suspend fun set(me: String, target: String, on: Boolean) {
        val users = Db.fs.collection("users")
        val a = users.document(me).collection("blocked").document(target)
        val b = users.document(target).collection("blockedBy").document(me)
        // A single batch makes the mirrored documents and follow removals commit together or not
        // at all.
        val batch = Db.fs.batch()
        if (on) {
            batch.set(a, mapOf("at" to Timestamp.now()))
            batch.set(b, mapOf("at" to Timestamp.now()))
            // A block removes the user's follow of the target.
            batch.delete(users.document(me).collection("following").document(target))
            // Only the signed-in user's follow of the target is removed; the target's follow of
            // them stays.
            batch.delete(users.document(target).collection("followers").document(me))
        } else {
            batch.delete(a)
            batch.delete(b)
        }
        // A failed commit throws here, leaving local state unchanged; blockedBy is never touched
        // because it reflects other users' actions.
        batch.commit().await()
        // With blocked {x}, blocking "y" gives {x, y}; unblocking an absent "z" leaves {x}.
        blocked.value = if (on) blocked.value + target else blocked.value - target
    }

    fun reset() {
        blocked.value = emptySet()
        blockedBy.value = emptySet()
    }
}
