/*
 * Extends Db with Firestore reads and writes for follows, profile lookup, user and video search,
 * and direct chats. Each follow is stored twice, under users/{me}/following and
 * users/{target}/followers, and the counts aggregate those subcollections. Chats live at
 * chats/{chatId} with a messages subcollection. sendMessage creates a chat as pending or accepted,
 * respondChat changes that status, and listenChats and listenMessages stream live snapshots as
 * Flows until the collector cancels. Many lookups turn failures into empty, zero or null results
 * instead of throwing.
 */
package com.example.techtok

import com.google.firebase.Timestamp
import com.google.firebase.firestore.AggregateSource
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import java.util.Date
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

// Social graph, search and messaging.

suspend fun Db.follow(me: String, target: String, on: Boolean) {
    // Both edges go into one batch, so the following and followers sides are created or removed
    // together.
    val a = fs.collection("users").document(me).collection("following").document(target)
    val b = fs.collection("users").document(target).collection("followers").document(me)
    val batch = fs.batch()
    if (on) { batch.set(a, mapOf("at" to Timestamp.now())); batch.set(b, mapOf("at" to Timestamp.now())) }
    else { batch.delete(a); batch.delete(b) }
    batch.commit().await()
}

suspend fun Db.isFollowing(me: String, target: String): Boolean {
    // An empty uid returns false without a read, and any read failure also yields false.
    if (me.isEmpty() || target.isEmpty()) return false
    return runCatching { fs.collection("users").document(me).collection("following").document(target).get().await().exists() }.getOrDefault(false)
}

/** Set of uids the user follows. */
suspend fun Db.followingSet(me: String): Set<String> {
    if (me.isEmpty()) return emptySet()
    // Reads the whole following subcollection and keeps the document ids, which follow writes as
    // the target uids. Failures give an empty set.
    return runCatching { fs.collection("users").document(me).collection("following").get().await().documents.map { it.id }.toSet() }.getOrDefault(emptySet())
}

/**
 * Follower/following counts via Firestore server-side aggregation. Returns null on failure.
 */
private suspend fun Db.count(uid: String, sub: String): Int? = runCatching {
    // The aggregate query counts documents on the server without downloading them, and the Long
    // count is narrowed to Int.
    fs.collection("users").document(uid).collection(sub)
        .count().get(AggregateSource.SERVER).await().count.toInt()
}.getOrNull()

/**
 * followerCount turns a failure into 0, while followingCount keeps null so callers can tell a
 * failed read from zero.
 */
suspend fun Db.followerCount(uid: String): Int = count(uid, "followers") ?: 0
suspend fun Db.followingCount(uid: String): Int? = count(uid, "following")

suspend fun Db.updateProfile(uid: String, fields: Map<String, Any>) {
    // update touches only the given fields and fails if the user document does not exist. The
    // error reaches the caller.
    fs.collection("users").document(uid).update(fields).await()
}

suspend fun Db.profiles(uids: Collection<String>): Map<String, UserProfile> {
    val out = mutableMapOf<String, UserProfile>()
    // Duplicates are removed first, then profiles are fetched one at a time. A uid whose profile
    // fails or is null is left out of the map.
    for (u in uids.toSet()) runCatching { profile(u) }.getOrNull()?.let { out[u] = it }
    return out
}

suspend fun Db.searchUsers(prefix: String): List<UserProfile> {
    // Normalises the input: "@Ann " becomes "ann".
    val q = prefix.lowercase().replace("@", "").trim()
    if (q.isEmpty()) return emptyList()
    val snap = runCatching {
        // Prefix range over usernames document ids, from q up to q followed by a very high code
        // point. So "ann" matches "ann" and "anna" but not "anb", with at most 20 hits.
        fs.collection("usernames").whereGreaterThanOrEqualTo(FieldPath.documentId(), q)
            .whereLessThan(FieldPath.documentId(), q + "\uf8ff").limit(20).get().await()
    }.getOrNull() ?: return emptyList()
    val uids = snap.documents.mapNotNull { it.getString("uid") }
    val map = profiles(uids)
    // Results keep the order of the usernames query, and uids without a loaded profile are
    // dropped.
    return uids.mapNotNull { map[it] }
}

// --- Search & channel videos ---

suspend fun Db.searchVideos(q: String, staff: Boolean): List<Video> {
    // Only the first non-empty word is searched, with # removed: "#Kotlin tips" looks up the token
    // "kotlin".
    val t = q.lowercase().replace("#", "").split(" ").firstOrNull { it.isNotEmpty() } ?: return emptyList()
    var query = fs.collection("videos").whereArrayContains("tokens", t)
    // Non-staff callers see only approved videos, while staff see every status.
    if (!staff) query = query.whereEqualTo("status", "approved")
    // The newest 100 matches, newest first.
    val snap = query.orderBy("createdAt", Query.Direction.DESCENDING).limit(100).get().await()
    // Documents without data are skipped, and Video.from builds each item from its id and field
    // map.
    return snap.documents.mapNotNull { d -> d.data?.let { Video.from(d.id, it) } }.sortedByDescending { it.createdAt }
}

suspend fun Db.videosBy(uid: String, approvedOnly: Boolean): List<Video> {
    // When approvedOnly is false, every status is returned, up to the newest 100 by createdAt.
    var q = fs.collection("videos").whereEqualTo("authorId", uid)
    if (approvedOnly) q = q.whereEqualTo("status", "approved")
    val snap = q.orderBy("createdAt", Query.Direction.DESCENDING).limit(100).get().await()
    return snap.documents.mapNotNull { d -> d.data?.let { Video.from(d.id, it) } }.sortedByDescending { it.createdAt }
}

/**
 * set replaces any existing document with the same id entirely.
 */
suspend fun Db.createVideo(v: Video) { fs.collection("videos").document(v.id).set(v.toMap()).await() }

// --- Chats ---

fun chatId(a: String, b: String) = if (a < b) "${a}_${b}" else "${b}_${a}"

/**
 * The listener is registered when the flow is collected. Each non-null snapshot sends the full
 * chat list with the newest lastAt first, and listener errors are ignored.
 */
fun Db.listenChats(uid: String): Flow<List<Chat>> = callbackFlow {
    val reg = fs.collection("chats").whereArrayContains("members", uid)
        .addSnapshotListener { snap, _ ->
            if (snap != null) trySend(snap.documents.mapNotNull { d -> d.data?.let { Chat.from(d.id, it) } }.sortedByDescending { it.lastAt })
        }
    // awaitClose keeps the flow open and removes the listener when the collector cancels.
    awaitClose { reg.remove() }
}

fun Db.listenMessages(chatId: String): Flow<List<ChatMessage>> = callbackFlow {
    // Newest first with a limit keeps the 300 latest messages; they are sent oldest first.
    val reg = fs.collection("chats").document(chatId).collection("messages")
        .orderBy("createdAt", Query.Direction.DESCENDING).limit(300)
        .addSnapshotListener { snap, _ ->
            if (snap == null) return@addSnapshotListener
            // Reversing the descending page restores chronological order. Missing fields default
            // to empty strings, and a missing createdAt defaults to the current time.
            trySend(snap.documents.reversed().map { d ->
                val x = d.data ?: emptyMap()
                // pending is true while the message is still a local write that the server has not
                // acknowledged. reactions keeps only String-to-String entries, which react writes
                // as uid to emoji.
                ChatMessage(
                    id = d.id,
                    senderId = x["senderId"] as? String ?: "",
                    text = x["text"] as? String ?: "",
                    stickerURL = x["stickerURL"] as? String,
                    createdAt = (x["createdAt"] as? Timestamp)?.toDate() ?: Date(),
                    videoId = x["videoId"] as? String ?: "",
                    reactions = (x["reactions"] as? Map<*, *>)?.mapNotNull { (k, v) -> if (k is String && v is String) k to v else null }?.toMap() ?: emptyMap(),
                    replyToId = x["replyToId"] as? String ?: "",
                    replyToText = x["replyToText"] as? String ?: "",
                    replyToSender = x["replyToSender"] as? String ?: "",
                    pending = d.metadata.hasPendingWrites(),
                    stickerId = x["stickerId"] as? String ?: ""
                )
            })
        }
    awaitClose { reg.remove() }
}

/**
 * A failed read and a missing document both give null.
 */
suspend fun Db.chat(id: String): Chat? = runCatching { fs.collection("chats").document(id).get().await().data?.let { Chat.from(id, it) } }.getOrNull()

suspend fun Db.sendMessage(me: UserProfile, other: String, existing: Chat?, text: String, sticker: Sticker? = null,
                                    videoId: String = "", replyTo: ChatMessage? = null, replyToSender: String = "") {
    val b = fs.batch()
    // The id is built from both uids, so either side sending reaches the same chat document.
    val ref = fs.collection("chats").document(chatId(me.id, other))
    val now = Timestamp.now()
    val data = mutableMapOf<String, Any>("senderId" to me.id, "text" to text, "createdAt" to now)
    sticker?.let { data["stickerURL"] = it.imageURL; data["stickerId"] = it.id }
    if (videoId.isNotEmpty()) data["videoId"] = videoId
    replyTo?.let {
        data["replyToId"] = it.id
        // Reply quote: the quoted text, or a sticker or video label when it has no text, cut to 80
        // characters.
        data["replyToText"] = (it.text.ifEmpty { if (it.stickerURL != null) "Стикер" else "Видео" }).take(80)
        data["replyToSender"] = replyToSender
    }
    // Preview for the chat list: the text, else a sticker label, else a video label, else empty.
    val preview = text.ifEmpty { if (sticker != null) "Стикер" else if (videoId.isNotEmpty()) "Видео" else "" }

    if (existing != null) {
        // An existing chat takes messages only once accepted. A pending or declined chat throws
        // before anything is written.
        if (existing.status != "accepted") throw AppError("Чат ещё не одобрен")
        b.set(ref.collection("messages").document(), data)
        // The unread.$other increment is applied atomically on the server, so concurrent sends
        // each count.
        b.update(ref, mapOf("lastMessage" to preview, "lastAt" to now,
            "lastSenderId" to me.id, "unread.$other" to FieldValue.increment(1)))
    } else {
        // A new chat is accepted at once if the recipient follows the sender or accepts messages
        // from anyone. Otherwise it stays pending until respondChat.
        val theyFollowMe = isFollowing(other, me.id)
        val openForAll = runCatching { profile(other)?.openMessages }.getOrNull() ?: false   // recipient accepts messages from anyone
        // Members are sorted to match the chatId order, and listenChats finds the chat through
        // arrayContains on members.
        b.set(ref, mapOf(
            "members" to listOf(me.id, other).sorted(),
            "initiatorId" to me.id,
            "status" to if (theyFollowMe || openForAll) "accepted" else "pending",
            "lastMessage" to preview, "lastAt" to now, "lastSenderId" to me.id,
            "unread" to mapOf(other to 1, me.id to 0)))
        // The opening message has the fixed id "first". It commits in the same batch as the chat
        // document.
        b.set(ref.collection("messages").document("first"), data)
    }
    b.commit().await()
}

/** Sets your emoji reaction on a message (null removes it). */
suspend fun Db.react(chatId: String, messageId: String, uid: String, emoji: String?) {
    // The dotted field path updates only this user's entry in the reactions map, and
    // FieldValue.delete removes that entry.
    fs.collection("chats").document(chatId).collection("messages").document(messageId)
        .update("reactions.$uid", emoji ?: FieldValue.delete()).await()
}

suspend fun Db.deleteMessage(chatId: String, messageId: String) {
    // The chat's lastMessage and unread fields are left unchanged.
    fs.collection("chats").document(chatId).collection("messages").document(messageId).delete().await()
}

/**
 * Both sides must agree to delete a whole chat. First party flags a request; once the other
 * party confirms, the chat and every message are removed. The requester can cancel.
 */
suspend fun Db.requestDeleteChat(chatId: String, me: String, chat: Chat) {
    val ref = fs.collection("chats").document(chatId)
    // deleteRequestedBy acts as a small state machine: empty means no request, my uid means my
    // open request, and another uid means they asked and this call confirms.
    when (chat.deleteRequestedBy) {
        "" -> ref.update("deleteRequestedBy", me).await()              // propose deletion
        me -> ref.update("deleteRequestedBy", "").await()              // cancel own request
        else -> {                                                       // other agreed — wipe it
            // All messages are read in a single get before anything is deleted.
            val msgs = ref.collection("messages").get().await()
            // A batch takes at most 500 writes: the messages go in parts, the chat with the last.
            (msgs.documents.map { it.reference } + ref).chunked(500).forEach { part ->
                val b = fs.batch()
                part.forEach { b.delete(it) }
                b.commit().await()
            }
        }
    }
}

suspend fun Db.respondChat(chatId: String, accept: Boolean) {
    // Only status changes here. A declined chat then fails in sendMessage because its status is
    // not accepted.
    fs.collection("chats").document(chatId).update("status", if (accept) "accepted" else "declined").await()
}

suspend fun Db.markRead(chatId: String, uid: String) {
    // Resets only this user's unread counter, and a failure is ignored.
    runCatching { fs.collection("chats").document(chatId).update("unread.$uid", 0).await() }
}
