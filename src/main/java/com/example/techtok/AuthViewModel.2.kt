package com.example.techtok

import kotlinx.coroutines.tasks.await

/** Copies the author's private flag onto their videos that don't have it yet. */
suspend fun Db.backfillAuthorPrivate(uid: String, value: Boolean) {
    try {
        val snap = fs.collection("videos")
            .whereEqualTo("authorId", uid).limit(400).get().await()
        // Explicit false is kept; only absent or null values are filled.
        val missing = snap.documents.filter { it.data?.get("authorPrivate") == null }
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
