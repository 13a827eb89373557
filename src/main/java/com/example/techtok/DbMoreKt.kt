package com.example.techtok

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import kotlinx.coroutines.tasks.await
import java.util.Date

private val soundCache = mutableMapOf<String, Pair<Boolean, Long>>()

suspend fun Db.soundPref(me: String, soundId: String): Pair<Boolean, Int?> {
    val cached = soundCache[soundId]
    // Inside the 60-second window only the stored flag is reused; the count is still read fresh on
    // every call.
    if (cached != null && System.currentTimeMillis() - cached.second < 60_000L) {
        val d = Db.fs.collection("sounds").document(soundId).get().await()
        return cached.first to (d.get("count") as? Number)?.toInt()
    }
    val mine = runCatching {
        userDoc(me).collection("soundPrefs").document(soundId).get().await().exists()
    }.getOrDefault(false)
    val d = Db.fs.collection("sounds").document(soundId).get().await()
    soundCache[soundId] = mine to System.currentTimeMillis()
    return mine to (d.get("count") as? Number)?.toInt()
}

internal fun userDoc(uid: String): DocumentReference = Db.fs.collection("users").document(uid)

internal fun ts(): Timestamp = Timestamp.now()

internal fun Map<String, Any?>.s(k: String) = this[k] as? String ?: ""

/**
 * A missing or non-Timestamp field yields the current time.
 */
internal fun Map<String, Any?>.d(k: String): Date =
    (this[k] as? Timestamp)?.toDate() ?: Date()

private fun Map<String, Any?>.i(k: String) = (this[k] as? Number)?.toInt() ?: 0

suspend fun Db.notify(
    to: String,
    fromId: String,
    title: String,
    text: String,
    videoId: String? = null,
) {
    val d = mutableMapOf<String, Any>(
        "title" to title,
        "text" to text,
        "createdAt" to ts(),
        "fromId" to fromId
    )
    if (videoId != null) d["videoId"] = videoId
    // Write failures are swallowed, so a failed notification never fails the caller's action.
    runCatching {
        userDoc(to).collection("notifications").document().set(d).await()
    }
}

// Уведомляет новых упомянутых (@ник) в тексте: не более 5, без уже упомянутых в old и без самого автора.
suspend fun Db.notifyMentions(
    text: String,
    fromId: String,
    fromName: String,
    context: String,
    videoId: String,
    old: String = "",
) {
    val re = Regex("@([A-Za-z0-9_.]{3,24})")
    fun handles(s: String) = re.findAll(s)
        .map { it.groupValues[1].lowercase().trim('.') }.filter { it.isNotEmpty() }.distinct().toList()
    val oldSet = handles(old).toSet()
    // The first five distinct handles are taken before dropping those already in old, so fewer
    // than five may be notified.
    val handles = handles(text).take(5).filter { it !in oldSet }
    for (h in handles) {
        val uid = runCatching {
            fs.collection("usernames").document(h).get().await()
                .getString("uid")
        }.getOrNull() ?: continue
        if (uid == fromId) continue // себе не отправляем
        notify(uid, fromId, "@$fromName упомянул(а) вас $context", text.take(140), videoId)
    }
}

// Заявка на подписку в users/{target}/followRequests + уведомление.
suspend fun Db.requestFollow(me: UserProfile, target: String) {
    // The document id is the requester's id, so repeated requests overwrite one entry, though each
    // still sends a notification.
    userDoc(target).collection("followRequests").document(me.id)
        .set(mapOf("at" to ts())).await()
    notify(target, me.id, "Запрос на подписку", "@${me.username} хочет подписаться на вас")
}

suspend fun Db.cancelRequest(me: String, target: String) {
    userDoc(target).collection("followRequests").document(me).delete().await()
}

suspend fun Db.hasRequested(me: String, target: String) = runCatching {
    userDoc(target).collection("followRequests").document(me).get().await().exists()
}.getOrDefault(false)
