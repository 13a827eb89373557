/*
 * Db wraps Firestore reads and writes for user profiles, username claims, the approved video feed,
 * likes and comments, and each call suspends on its task with await. Writes that touch several
 * documents use one write batch, so they commit together or not at all: profile plus username
 * claim, like documents plus likeCount, and comment plus commentCount. The counters on video
 * documents change only through these batched increments. A username claim is a document in
 * "usernames" whose id is the handle itself.
 */
package com.example.techtok

import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.firestore
import java.util.Date
import kotlinx.coroutines.tasks.await

/** Точечные запросы к Firestore (подобия репозиториев). */
object Db {
    /**
     * This is a getter, so every use asks Firebase for the instance rather than holding one in a
     * field.
     */
    internal val fs: FirebaseFirestore get() = Firebase.firestore

    // Users / usernames

    suspend fun profile(uid: String): UserProfile? {
        val doc = fs.collection("users").document(uid).get().await()
        // A missing document has null data, so this returns null; otherwise the profile is built
        // from the document id and its fields.
        return doc.data?.let { UserProfile.from(doc.id, it) }
    }

    /**
     * Any read failure makes getOrDefault return true, so an unreachable server reports the name
     * as free.
     */
    suspend fun isUsernameFree(name: String): Boolean = runCatching {
        !fs.collection("usernames").document(name).get().await().exists()
    }.getOrDefault(true)

    suspend fun createProfile(uid: String, handle: String) {
        val batch = fs.batch()
        // The handle is used exactly as given for both the username field and the claim id;
        // ensureUsernameClaim, by contrast, lowercases first.
        batch.set(fs.collection("users").document(uid), mapOf(
            "username" to handle, "displayName" to handle,
            "role" to "user", "createdAt" to Timestamp.now()
        ))
        batch.set(fs.collection("usernames").document(handle), mapOf("uid" to uid))
        batch.commit().await()
    }

    /** Тихое исправление: создаёт claim на имя, если его ещё нет; ошибки игнорируются. */
    @Suppress("unused")
    suspend fun ensureUsernameClaim(uid: String, username: String) {
        val lower = username.lowercase()
        // A name that fails Config.handleRegex after lowercasing is skipped without any read or
        // write.
        if (!Config.handleRegex.matches(lower)) return
        runCatching {
            val ref = fs.collection("usernames").document(lower)
            val snap = ref.get().await()
            // The claim is written only when none exists, so a claim that already belongs to
            // another uid is left as it is.
            if (!snap.exists()) ref.set(mapOf("uid" to uid)).await()
        }
    }

    // Videos

    private fun parse(docs: List<DocumentSnapshot>): List<Video> =
        docs.mapNotNull { d -> d.data?.let { Video.from(d.id, it) } }
            .sortedByDescending { it.createdAt }

    suspend fun feed(): List<Video> {
        // The server returns the 100 newest approved videos, and parse drops documents with no
        // data or where Video.from gives null.
        val snap = fs.collection("videos")
            .whereEqualTo("status", "approved")
            .orderBy("createdAt", Query.Direction.DESCENDING).limit(100).get().await()
        return parse(snap.documents)
    }

    // Likes

    suspend fun isLiked(videoId: String, uid: String): Boolean {
        // An empty uid returns false without a read, and a failed read also gives false.
        if (uid.isEmpty()) return false
        return runCatching {
            fs.collection("videos").document(videoId)
                .collection("likes").document(uid).get().await().exists()
        }.getOrDefault(false)
    }

    suspend fun setLike(videoId: String, uid: String, liked: Boolean) {
        val videoRef = fs.collection("videos").document(videoId)
        val likeRef = videoRef.collection("likes").document(uid)
        // This mirror document sits under the user and is keyed by videoId, so the user's liked
        // list changes in the same batch.
        val mine = fs.collection("users").document(uid)
            .collection("likedVideos").document(videoId)
        // Liking a liked post or unliking one not liked (a stale screen) changes nothing.
        if (likeRef.get().await().exists() == liked) return
        val batch = fs.batch()
        if (liked) {
            batch.set(likeRef, mapOf("at" to Timestamp.now()))
            batch.set(mine, mapOf("at" to Timestamp.now()))
        } else {
            batch.delete(likeRef); batch.delete(mine)
        }
        // The counter change commits in the same batch as the like documents, so both apply or
        // neither does. Unliking subtracts 1, and liking adds 1.
        batch.update(videoRef, "likeCount", FieldValue.increment(if (liked) 1L else -1L))
        batch.commit().await()
    }

    // Comments

    /** `parentId` пусто ⇒ корневой; иначе ответ, `replyToName` = кому. */
    suspend fun addComment(
        videoId: String, me: UserProfile, text: String,
        sticker: Sticker? = null, parentId: String = "", replyToName: String = "",
    ) {
        val videoRef = fs.collection("videos").document(videoId)
        // document() with no id makes a new random id on the client before the batch is committed.
        val ref = videoRef.collection("comments").document()
        val data = mutableMapOf<String, Any>(
            "authorId" to me.id, "authorName" to me.username,
            "text" to text, "createdAt" to Timestamp.now(), "likeCount" to 0,
            "parentId" to parentId, "replyToName" to replyToName,
        )
        // Sticker fields are added only when a sticker is given; comments() then reads a missing
        // stickerURL as null.
        sticker?.let { data["stickerURL"] = it.imageURL; data["stickerId"] = it.id }
        val batch = fs.batch()
        batch.set(ref, data)
        batch.update(videoRef, "commentCount", FieldValue.increment(1L))
        batch.commit().await()

        // Mentions run only after the batch has committed, and a comment with empty text sends
        // none.
        if (text.isNotEmpty()) {
            notifyMentions(text, me.id, me.username, "в комментарии", videoId)
        }
    }

    suspend fun comments(videoId: String): List<Comment> {
        // The query takes the 400 newest comments and the result is then sorted oldest first. With
        // 500 comments, the 100 oldest are left out.
        val snap = fs.collection("videos").document(videoId)
            .collection("comments").orderBy("createdAt", Query.Direction.DESCENDING).limit(400).get().await()
        return snap.documents.map { d ->
            val x = d.data ?: emptyMap<String, Any>()
            // Missing fields fall back to "", 0 or false, and a missing createdAt becomes the
            // current time, which puts that comment last.
            Comment(
                id = d.id,
                authorId = x["authorId"] as? String ?: "",
                authorName = x["authorName"] as? String ?: "",
                text = x["text"] as? String ?: "",
                stickerURL = x["stickerURL"] as? String,
                createdAt = (x["createdAt"] as? Timestamp)?.toDate() ?: Date(),
                stickerId = x["stickerId"] as? String ?: "",
                parentId = x["parentId"] as? String ?: "",
                replyToName = x["replyToName"] as? String ?: "",
                likeCount = (x["likeCount"] as? Number)?.toInt() ?: 0,
                likedByAuthor = x["likedByAuthor"] as? Boolean ?: false,
            )
        }.sortedBy { it.createdAt }
    }

    suspend fun deleteComment(videoId: String, ids: List<String>) {
        val videoRef = fs.collection("videos").document(videoId)
        val batch = fs.batch()
        ids.forEach { batch.delete(videoRef.collection("comments").document(it)) }
        // The counter drops by the number of ids, so 3 ids give -3. Each id plus this update is
        // one write, and a Firestore batch holds at most 500 writes.
        batch.update(videoRef, "commentCount", FieldValue.increment(-ids.size.toLong()))
        batch.commit().await()
    }
}
