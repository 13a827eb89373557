package com.example.techtok

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await

// ─────────────────────── Collections ───────────────────────
suspend fun Db.createCollection(uid: String, name: String): String {
    val doc = userDoc(uid).collection("collections").document()
    doc.set(
        mapOf(
            "name" to name.trim().take(30),
            "createdAt" to ts()
        )
    ).await()
    return doc.id
}

// 컬렉션 삭제 — 컬렉션 안 항목을 미분류로 되돌린 뒤 컬렉션 문서 제거
suspend fun Db.deleteCollection(uid: String, id: String) {
    runCatching {
        val inItems = userDoc(uid).collection("saved")
            .whereEqualTo("collectionId", id).get().await()
        val batch = fs.batch()
        // An empty collectionId marks the item as unsorted.
        inItems.documents.forEach { batch.update(it.reference, "collectionId", "") }
        batch.commit().await()
    }
    // Runs even if resetting items failed, so the collection is still removed.
    runCatching { userDoc(uid).collection("collections").document(id).delete().await() }
}

// ─────────────────────── Repost ───────────────────────
suspend fun Db.reposts(uid: String): List<RepostItem> {
    val snap = userDoc(uid).collection("reposts").limit(100).get().await()
    return snap.documents.map { d ->
        val m = d.data.orEmpty()
        RepostItem(
            id = d.id,
            text = m.s("text"),
            at = m.d("at")
        )
    }.sortedByDescending { it.at }
}

/**
 * Any read failure counts as not reposted.
 */
suspend fun Db.isReposted(uid: String, videoId: String): Boolean =
    runCatching {
        userDoc(uid).collection("reposts").document(videoId).get().await().exists()
    }.getOrElse { false }

suspend fun Db.repost(uid: String, videoId: String, text: String) {
    // Keyed by videoId, so reposting again overwrites the earlier text and time.
    userDoc(uid).collection("reposts").document(videoId)
        .set(mapOf("text" to text.take(500), "at" to ts())).await()
}

suspend fun Db.unrepost(uid: String, videoId: String) {
    userDoc(uid).collection("reposts").document(videoId).delete().await()
}


// ─────────────────────── Comment likes ───────────────────────
suspend fun Db.likedCommentIDs(uid: String, videoId: String): Set<String> =
    runCatching {
        userDoc(uid).collection("commentLikes")
            .whereEqualTo("videoId", videoId).get().await()
            .documents.map { it.id }.toSet()
    }.getOrDefault(emptySet())

suspend fun Db.setCommentLike(
    videoId: String, commentId: String, uid: String,
    liked: Boolean, byAuthor: Boolean = false
) {
    val commentRef = fs.collection("videos").document(videoId)
        .collection("comments").document(commentId)
    // Keyed by commentId, so likedCommentIDs returns comment ids directly; videoId is stored for
    // that filter.
    val mine = userDoc(uid).collection("commentLikes").document(commentId)
    val batch = fs.batch()
    if (liked) {
        batch.set(mine, mapOf("videoId" to videoId, "at" to ts()))
    } else {
        batch.delete(mine)
    }
    val update = mutableMapOf<String, Any>(
        "likeCount" to FieldValue.increment(if (liked) 1L else -1L)
    )
    // likedByAuthor changes only for the author, so an author unlike sets it to false.
    if (byAuthor) update["likedByAuthor"] = liked
    // Comment count and the user's like record commit atomically; if the comment document is
    // missing, the update fails and the like record is not written either.
    batch.update(commentRef, update)
    batch.commit().await()
}

// ─────────────────────── Mapping ───────────────────────
private fun stickerOf(d: DocumentSnapshot): Sticker {
    val x = d.data.orEmpty()
    return Sticker(
        id = d.id,
        ownerId = x.s("ownerId"),
        name = x.s("name"),
        imageURL = x.s("imageURL"),
        path = x.s("path"),
        createdAt = x.d("createdAt"),
        baseURL = x.s("baseURL"),
        basePath = x.s("basePath")
    )
}
