package com.example.techtok

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

private val soundCache = mutableMapOf<String, Pair<Boolean, Long>>()

suspend fun Db.deleteSound(s: Sound) {
    // Storage deletion still runs if the Firestore delete fails.
    runCatching { fs.collection("sounds").document(s.id).delete().await() }
    Supa.delete(s.path)
}

/** Whether a sound document still exists, cached briefly. */
suspend fun Db.soundExists(id: String): Boolean? {
    // Cached results, false included, are reused for 60 seconds.
    soundCache[id]?.let { (v, t) -> if (System.currentTimeMillis() - t < 60_000) return v }
    // Failures return null and are not cached, so the next call retries.
    val r = runCatching { fs.collection("sounds").document(id).get().await().exists() }.getOrNull() ?: return null
    soundCache[id] = r to System.currentTimeMillis()
    return r
}

suspend fun Db.systemMessages(uid: String): List<SystemMessage> {
    // Prefixes keep broadcast and notification ids from colliding.
    fun map(prefix: String, d: DocumentSnapshot) = SystemMessage(
        id = prefix + d.reference.id,
        title = d.getString("title") ?: "",
        message = d.getString("message") ?: "",
        videoId = d.getString("videoId") ?: "",
        soundId = d.getString("soundId") ?: "",
        createdAt = d.getTimestamp("createdAt"),
    )

    val out = mutableListOf<SystemMessage>()
    // Broadcasts the user has dismissed (hiddenBroadcasts/{broadcastId}).
    val hidden = runCatching { userDoc(uid).collection("hiddenBroadcasts").get().await().documents.map { it.id }.toSet() }
        .getOrDefault(emptySet())
    runCatching {
        fs.collection("broadcasts").limit(100).get().await().documents
            .filter { it.id !in hidden }
            .forEach { out.add(map("b_", it)) }
    }
    // Clean stale notifications (video deleted) and skip them from the list.
    runCatching {
        userDoc(uid).collection("notifications").limit(100).get().await().documents.forEach { n ->
            val vid = n.getString("videoId") ?: ""
            // Only a definite false deletes the notification, while null (lookup failed) keeps it
            // listed rather than losing it on a network error.
            if (vid.isNotEmpty() && videoExists(vid) == false) runCatching { n.reference.delete().await() }
            else out.add(map("n_", n))
        }
    }
    // Ascending by createdAt, and entries without a timestamp sort first.
    return out.sortedWith(compareBy { it.createdAt })
}
