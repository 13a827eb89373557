package com.example.techtok

import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

suspend fun Db.video(id: String): Video? = try {
    fs.collection("videos").document(id).get().await().data?.let { Video.from(id, it) }
} catch (_: Throwable) { null }

// Loads at most the first 60 ids; missing or failed videos are skipped.
suspend fun Db.videos(ids: List<String>): List<Video> =
    ids.take(60).mapNotNull { video(it) }

suspend fun Db.likedIDs(uid: String): List<String> = try {
    userDoc(uid).collection("likedVideos").orderBy("at", Query.Direction.DESCENDING)
        .limit(60).get().await().documents
        .map { it.id }
} catch (_: Throwable) { emptyList() }

/**
 * Null means the read failed; false means the document does not exist.
 */
suspend fun Db.videoExists(id: String): Boolean? = try {
    fs.collection("videos").document(id).get().await().exists()
} catch (_: Throwable) { null }

/**
 * Unlike its neighbours, this lets errors propagate. The 200-document limit applies before the
 * client-side sort by "at", so results are ordered but not guaranteed to be the newest overall.
 */
suspend fun Db.savedItems(uid: String): List<SavedItem> {
    return userDoc(uid).collection("saved").limit(200).get().await().documents
        .map { d ->
            val x = d.data ?: emptyMap()
            SavedItem(d.id, x.s("collectionId"), x.d("at"))
        }
        .sortedByDescending { it.at }
}

suspend fun Db.isSaved(uid: String, videoId: String): Boolean = try {
    userDoc(uid).collection("saved").document(videoId).get().await().exists()
} catch (_: Throwable) { false }

/**
 * A null collection is stored as an empty string, so the field is always present.
 */
suspend fun Db.saveVideo(uid: String, videoId: String, collectionId: String?) {
    userDoc(uid).collection("saved").document(videoId)
        .set(mapOf("collectionId" to (collectionId ?: ""), "at" to ts())).await()
}

suspend fun Db.unsaveVideo(uid: String, videoId: String) {
    userDoc(uid).collection("saved").document(videoId).delete().await()
}

suspend fun Db.collections(uid: String): List<SaveCollection> = try {
    userDoc(uid).collection("collections").limit(50).get().await().documents
        .map { SaveCollection(it.id, it.getString("name") ?: "Коллекция") }
        .sortedBy { it.name }
} catch (_: Throwable) { emptyList() }
