package com.example.techtok

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

/**
 * Returns at most 200 ids, and a failed read looks the same as no requests.
 */
suspend fun Db.requestIDs(uid: String): List<String> = try {
    userDoc(uid).collection("followRequests").limit(200).get().await().documents.map { it.id }
} catch (_: Throwable) { emptyList() }

suspend fun Db.acceptRequest(me: String, requester: String) {
    // Batched so the follower link, the following link and removing the request commit together or
    // not at all.
    val b = fs.batch()
    b.set(userDoc(me).collection("followers").document(requester), mapOf("at" to ts()))
    b.set(userDoc(requester).collection("following").document(me), mapOf("at" to ts()))
    b.delete(userDoc(me).collection("followRequests").document(requester))
    b.commit().await()
}

suspend fun Db.declineRequest(me: String, requester: String) {
    userDoc(me).collection("followRequests").document(requester).delete().await()
}

/**
 * Unlike requestIDs, read errors propagate here; capped at 300.
 */
suspend fun Db.followIDs(uid: String, following: Boolean): List<String> = userDoc(uid)
    .collection(if (following) "following" else "followers").limit(300).get().await()
    .documents.map { it.id }

suspend fun Db.registerView(videoId: String, uid: String) {
    if (uid.isEmpty()) return
    val ref = fs.collection("videos").document(videoId)
    val v = ref.collection("views").document(uid)
    try {
        // One view document per uid means a user already seen returns early and the count only
        // rises on their first view.
        if (v.get().await().exists()) return
        val b = fs.batch()
        b.set(v, mapOf("at" to ts()))
        b.update(ref, "viewCount", FieldValue.increment(1)); b.commit().await()
    } catch (_: Throwable) { /* failures are ignored */ }
}

suspend fun Db.recordHistory(uid: String, videoId: String) {
    if (uid.isEmpty()) return
    // Keyed by videoId, so rewatching overwrites the timestamp and moves the video to the top of
    // historyIDs.
    try { userDoc(uid).collection("history").document(videoId).set(mapOf("at" to ts())).await() } catch (_: Throwable) {}
}

suspend fun Db.historyIDs(uid: String): List<String> = try {
    userDoc(uid).collection("history").orderBy("at", Query.Direction.DESCENDING).limit(60).get().await().documents.map { it.id }
} catch (_: Throwable) { emptyList() }

suspend fun Db.clearHistory(uid: String) = deleteAll(userDoc(uid).collection("history"))

// Deletes the collection's documents in batches of 400 until it is empty or a step fails.
private suspend fun deleteAll(col: CollectionReference) {
    while (true) {
        val s = try { col.limit(400).get().await() } catch (_: Throwable) { return }
        if (s.documents.isEmpty()) return
        val b = Db.fs.batch(); s.documents.forEach { b.delete(it.reference) }
        try { b.commit().await() } catch (_: Throwable) { return }
    }
}
