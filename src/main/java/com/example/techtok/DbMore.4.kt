package com.example.techtok

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await
import java.util.UUID

/**
 * The prefix is kept on the id so deleteSystemMessage can tell which collection a message came
 * from. Missing fields become empty, and an empty title falls back to "TechTok".
 */
private fun systemMessages(prefix: String, d: DocumentSnapshot): SystemMessage {
    val x = d.data ?: emptyMap()
    return SystemMessage(
        id = prefix + d.id,
        title = x.s("title").ifEmpty { "TechTok" },
        text = x.s("text"),
        createdAt = x.d("createdAt"),
        photoURLs = (x["photoURLs"] as? List<*>)?.filterIsInstance<String>().orEmpty(),
        videoId = x.s("videoId"),
    )
}

/**
 * Any other id prefix does nothing, and failures are swallowed by runCatching.
 */
suspend fun Db.deleteSystemMessage(uid: String, m: SystemMessage) {
    // n_ = personal notification (delete doc); b_ = broadcast (hide via hiddenBroadcasts).
    if (m.id.startsWith("n_")) runCatching { userDoc(uid).collection("notifications").document(m.id.drop(2)).delete().await() }
    else if (m.id.startsWith("b_")) runCatching {
        userDoc(uid).collection("hiddenBroadcasts").document(m.id.drop(2)).set(mapOf("at" to ts())).await()
    }
}

suspend fun Db.sendBroadcast(title: String, text: String, by: String) {
    fs.collection("broadcasts").document().set(mapOf(
        "title" to title, "text" to text, "authorId" to by,
        "createdAt" to ts(), "photoURLs" to emptyList<String>(), "photoPaths" to emptyList<String>(),
    )).await()
}

/**
 * Documents without data are skipped. Sorting happens after the fetch, so it orders only the
 * documents the limit returned.
 */
private fun parseVideos(docs: List<DocumentSnapshot>) =
    docs.mapNotNull { d -> d.data?.let { Video.from(d.id, it) } }.sortedByDescending { it.createdAt }

suspend fun Db.pending(): List<Video> =
    parseVideos(fs.collection("videos").whereEqualTo("status", "pending").limit(200).get().await().documents)

suspend fun Db.allVideos(): List<Video> =
    parseVideos(fs.collection("videos").limit(300).get().await().documents)

suspend fun Db.users(): List<UserProfile> =
    fs.collection("users").limit(300).get().await().documents.mapNotNull { d -> d.data?.let { UserProfile.from(d.id, it) } }

suspend fun Db.setRole(uid: String, role: Role) {
    userDoc(uid).update("role", role.raw).await()
}

suspend fun Db.setBan(uid: String, banned: Boolean, reason: String) {
    // Unbanning clears the reason. A ban keeps at most 200 trimmed characters.
    userDoc(uid).update(mapOf(
        "banned" to banned,
        "banReason" to if (banned) reason.trim().take(200) else "",
    )).await()
}

suspend fun Db.requestRelogin(uid: String) {
    userDoc(uid).update("reloginNonce", UUID.randomUUID().toString()).await()
}

suspend fun Db.updateVideo(v: Video, caption: String, hashtags: List<String>) {
    // Tokens are rebuilt from the new caption and hashtags so search stays in step with them.
    fs.collection("videos").document(v.id).update(mapOf(
        "caption" to caption, "hashtags" to hashtags,
        "tokens" to Video.makeTokens(caption, hashtags, v.authorName),
    )).await()
}
