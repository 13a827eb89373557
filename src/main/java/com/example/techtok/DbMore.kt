/*
 * Extension functions on Db that read and write Firestore documents for follow requests, views,
 * watch history, saved items and collections, stickers, sounds, system messages, video moderation,
 * user administration, reposts and comment likes. Most readers fetch a bounded page with limit,
 * map snapshots through the shared map readers (str, int, date, bool) into model objects and sort
 * locally. Many readers turn failures into an empty list, null or false, while most writers let
 * the exception from await reach the caller. Changes that touch several documents go through a
 * write batch so they commit together. userDoc and ts are shared helpers for user paths and
 * timestamps, and two in-memory maps cache sound lookups for 60 seconds.
 */
package com.example.techtok

import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.auth.auth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.tasks.await

/**
 * Returns up to 200 requester ids, taken from the document ids in followRequests; any failure
 * gives an empty list, so an error looks the same as having no requests.
 */
suspend fun Db.requestIDs(uid: String): List<String> = try {
    userDoc(uid).collection("followRequests").limit(200).get().await().documents.map { it.id }
} catch (_: Throwable) { emptyList() }

/**
 * Writes both sides of the follow edge and removes the request in one batch, so all three writes
 * apply or none do. For example, me=A and requester=B writes users/A/followers/B and
 * users/B/following/A and deletes users/A/followRequests/B; a commit failure is thrown.
 */
suspend fun Db.acceptRequest(me: String, requester: String) {
    val b = fs.batch()
    b.set(userDoc(me).collection("followers").document(requester), mapOf("at" to ts()))
    b.set(userDoc(requester).collection("following").document(me), mapOf("at" to ts()))
    b.delete(userDoc(me).collection("followRequests").document(requester))
    b.commit().await()
}

/**
 * Only removes the request document; no follower edges are written, and a failure reaches the
 * caller.
 */
suspend fun Db.declineRequest(me: String, requester: String) {
    userDoc(me).collection("followRequests").document(requester).delete().await()
}

/**
 * following=true reads the "following" subcollection and false reads "followers", up to 300 ids;
 * unlike requestIDs, errors are not caught here.
 */
suspend fun Db.followIDs(uid: String, following: Boolean): List<String> = userDoc(uid)
    .collection(if (following) "following" else "followers").limit(300).get().await()
    .documents.map { it.id }

/**
 * Counts at most one view per user per video: the marker videos/{videoId}/views/{uid} is read
 * first, and the marker write and the viewCount increment commit only when it is absent.
 */
suspend fun Db.registerView(videoId: String, uid: String) {
    // Calls without a uid count nothing.
    if (uid.isEmpty()) return
    val ref = fs.collection("videos").document(videoId)
    val v = ref.collection("views").document(uid)
    try {
        // An existing marker means this user was already counted, so the counter is left alone.
        if (v.get().await().exists()) return
        val b = fs.batch()
        b.set(v, mapOf("at" to ts()))
        // Marker and increment share one batch, so the count rises only if the marker is written
        // too; if the video document is missing, the update fails the whole batch and the error is
        // swallowed below.
        b.update(ref, "viewCount", FieldValue.increment(1)); b.commit().await()
    } catch (_: Throwable) { /* failures are ignored */ }
}

/**
 * One document per video, keyed by videoId, so watching again overwrites "at" with the current
 * time and moves the video to the front of historyIDs; errors are ignored.
 */
suspend fun Db.recordHistory(uid: String, videoId: String) {
    if (uid.isEmpty()) return
    try { userDoc(uid).collection("history").document(videoId).set(mapOf("at" to ts())).await() } catch (_: Throwable) {}
}

/**
 * Newest 60 history entries, ordered by "at"; a failure gives an empty list.
 */
suspend fun Db.historyIDs(uid: String): List<String> = try {
    userDoc(uid).collection("history").orderBy("at", Query.Direction.DESCENDING).limit(60).get().await().documents.map { it.id }
} catch (_: Throwable) { emptyList() }

/**
 * Delegates to deleteAll, which removes the history in batches.
 */
suspend fun Db.clearHistory(uid: String) = deleteAll(userDoc(uid).collection("history"))

// Deletes the collection's documents in batches of 400 until it is empty or a step fails.
private suspend fun deleteAll(col: CollectionReference) {
    // Each pass queries the first 400 documents again, because the ones already committed are
    // gone. 400 stays below Firestore's 500-write batch limit. For example, 900 documents take
    // passes of 400, 400 and 100, then an empty query ends the loop. A failed read or commit
    // returns silently.
    while (true) {
        val s = try { col.limit(400).get().await() } catch (_: Throwable) { return }
        if (s.documents.isEmpty()) return
        // Uses Db.fs directly because this helper is not a Db extension.
        val b = Db.fs.batch(); s.documents.forEach { b.delete(it.reference) }
        try { b.commit().await() } catch (_: Throwable) { return }
    }
}

/**
 * Gives null when the document has no data (missing) and also when the read fails.
 */
suspend fun Db.video(id: String): Video? = try {
    fs.collection("videos").document(id).get().await().data?.let { Video.from(id, it) }
} catch (_: Throwable) { null }

// Loads at most the first 60 ids; missing or failed videos are skipped.
suspend fun Db.videos(ids: List<String>): List<Video> =
    ids.take(60).mapNotNull { video(it) }

/**
 * Newest 60 liked video ids, ordered by "at"; errors give an empty list.
 */
suspend fun Db.likedIDs(uid: String): List<String> = try {
    userDoc(uid).collection("likedVideos").orderBy("at", Query.Direction.DESCENDING)
        .limit(60).get().await().documents
        .map { it.id }
} catch (_: Throwable) { emptyList() }

/**
 * Three-valued result: true or false from the server, and null when the read failed.
 * systemMessages relies on this to tell a deleted video apart from an unknown one.
 */
suspend fun Db.videoExists(id: String): Boolean? = try {
    fs.collection("videos").document(id).get().await().exists()
} catch (_: Throwable) { null }

/**
 * Up to 200 saved entries, newest first. An entry without a Timestamp "at" gets the current time
 * from date(), so it sorts to the top. Read errors are not caught here.
 */
suspend fun Db.savedItems(uid: String): List<SavedItem> {
    return userDoc(uid).collection("saved").limit(200).get().await().documents
        .map { d ->
            val x = d.data ?: emptyMap()
            // An empty collectionId means the item is in no collection, matching the "" that
            // saveVideo stores for null and deleteCollection writes back.
            SavedItem(d.id, x.str("collectionId"), x.date("at"))
        }
        .sortedByDescending { it.at }
}

/**
 * Read failures are reported as not saved.
 */
suspend fun Db.isSaved(uid: String, videoId: String): Boolean = try {
    userDoc(uid).collection("saved").document(videoId).get().await().exists()
} catch (_: Throwable) { false }

/**
 * set replaces the whole entry, so saving again moves the video to another collection and
 * refreshes "at".
 */
suspend fun Db.saveVideo(uid: String, videoId: String, collectionId: String?) {
    userDoc(uid).collection("saved").document(videoId)
        .set(mapOf("collectionId" to (collectionId ?: ""), "at" to ts())).await()
}

suspend fun Db.unsaveVideo(uid: String, videoId: String) {
    userDoc(uid).collection("saved").document(videoId).delete().await()
}

/**
 * Up to 50 collections sorted by name; a missing name falls back to a default label, and errors
 * give an empty list.
 */
suspend fun Db.collections(uid: String): List<SaveCollection> = try {
    userDoc(uid).collection("collections").limit(50).get().await().documents
        .map { SaveCollection(it.id, it.getString("name") ?: "Коллекция") }
        .sortedBy { it.name }
} catch (_: Throwable) { emptyList() }

/** Каталог стикеров. Берём с запасом и сортируем локально. */
suspend fun Db.allStickers(): List<Sticker> =
    fs.collection("stickers").limit(300).get().await().documents.map { stickerOf(it) }
        .sortedByDescending { it.createdAt }

/** Создание стикера-записи. layers начинаем с пустого списка. */
suspend fun Db.createSticker(s: Sticker) {
    // Uses s.id as the document id, so writing an existing id overwrites that sticker. createdAt
    // is stored as a Timestamp so stickerOf can read it back through date().
    fs.collection("stickers").document(s.id).set(
        mapOf(
            "ownerId" to s.ownerId,
            "name" to s.name,
            "imageURL" to s.imageURL,
            "path" to s.path,
            "createdAt" to Timestamp(s.createdAt),
            "baseURL" to s.baseURL,
            "basePath" to s.basePath,
            "layers" to emptyList<Any>(),
        ),
    ).await()
}

suspend fun Db.deleteSticker(s: Sticker) {
    // The document is deleted first; if that throws, neither stored file is touched.
    fs.collection("stickers").document(s.id).delete().await()
    // Both the image path and the base path are passed to Supa.delete.
    Supa.delete(s.path)
    Supa.delete(s.basePath)
}

/** Избранное пользователя; при ошибке — пустой список. */
suspend fun Db.favorites(uid: String): List<Sticker> = runCatching {
    // Favorites hold copies of sticker fields written by addFavorite, so stickerOf maps them
    // directly; baseURL and basePath are not copied and read back as "".
    userDoc(uid).collection("favorites").limit(300).get().await().documents
        .map { stickerOf(it) }.sortedByDescending { it.createdAt }
}.getOrDefault(emptyList())

suspend fun Db.addFavorite(uid: String, s: Sticker) {
    // Keyed by sticker id, so adding the same sticker twice overwrites one entry instead of
    // creating a duplicate.
    userDoc(uid).collection("favorites").document(s.id).set(
        mapOf(
            "ownerId" to s.ownerId,
            "name" to s.name,
            "imageURL" to s.imageURL,
            "path" to s.path,
            "createdAt" to Timestamp(s.createdAt),
        ),
    ).await()
}

/**
 * Deletes the favorite copy only; the sticker itself stays.
 */
suspend fun Db.removeFavorite(uid: String, stickerId: String) {
    userDoc(uid).collection("favorites").document(stickerId).delete().await()
}

/* ──────────── МУЗЫКА ──────────── */

private fun soundOf(d: DocumentSnapshot): Sound {
    // A document without data maps to default values instead of failing.
    val m = d.data ?: emptyMap<String, Any>()
    return Sound(
        id = d.id,
        title = m.str("title").ifEmpty { "Звук" },
        authorId = m.str("authorId"),
        authorName = m.str("authorName"),
        url = m.str("url"),
        path = m.str("path"),
        useCount = m.int("useCount"),
        original = m["original"] as? Boolean ?: false,
        createdAt = m.date("createdAt"),
    )
}

/**
 * Up to 150 sounds, most used first; errors give an empty list.
 */
suspend fun Db.sounds(): List<Sound> = runCatching {
    fs.collection("sounds").orderBy("useCount", Query.Direction.DESCENDING)
        .limit(150).get().await().documents.map { soundOf(it) }
}.getOrDefault(emptyList())

/**
 * null covers both a missing document and a failed read.
 */
suspend fun Db.sound(id: String): Sound? = runCatching {
    val d = fs.collection("sounds").document(id).get().await()
    if (d.exists()) soundOf(d) else null
}.getOrNull()

/**
 * Keyed by s.id, so an existing sound with that id is overwritten in full.
 */
suspend fun Db.createSound(s: Sound) {
    fs.collection("sounds").document(s.id).set(
        mapOf(
            "title" to s.title,
            "authorId" to s.authorId,
            "authorName" to s.authorName,
            "url" to s.url,
            "path" to s.path,
            "useCount" to s.useCount,
            "original" to s.original,
            "createdAt" to Timestamp(s.createdAt),
        ),
    ).await()
}

/** Увеличивает счётчик использований звука; ошибки игнорируются. */
suspend fun Db.bumpSound(id: String) {
    runCatching {
        // The increment is applied on the server, so concurrent bumps are all counted; update
        // fails on a missing document, and that error is ignored like the others.
        fs.collection("sounds").document(id).update("useCount", FieldValue.increment(1)).await()
    }
}

/**
 * The prefix is prepended to the document id, so broadcast ids and notification ids cannot
 * collide, and deleteSystemMessage can tell the two apart. photoURLs keeps only its String
 * elements.
 */
private fun systemMessageOf(prefix: String, d: DocumentSnapshot): SystemMessage {
    val x = d.data ?: emptyMap()
    return SystemMessage(
        id = prefix + d.id,
        title = x.str("title").ifEmpty { "TechTok" },
        text = x.str("text"),
        createdAt = x.date("createdAt"),
        photoURLs = (x["photoURLs"] as? List<*>)?.filterIsInstance<String>().orEmpty(),
        videoId = x.str("videoId"),
    )
}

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
 * Skips documents without data and sorts the rest newest first.
 */
private fun parseVideos(docs: List<DocumentSnapshot>) =
    docs.mapNotNull { d -> d.data?.let { Video.from(d.id, it) } }.sortedByDescending { it.createdAt }

/**
 * Up to 200 videos whose status is "pending".
 */
suspend fun Db.pending(): List<Video> =
    parseVideos(fs.collection("videos").whereEqualTo("status", "pending").limit(200).get().await().documents)

suspend fun Db.allVideos(): List<Video> =
    parseVideos(fs.collection("videos").limit(300).get().await().documents)

/**
 * Up to 300 users; documents without data are skipped.
 */
suspend fun Db.users(): List<UserProfile> =
    fs.collection("users").limit(300).get().await().documents.mapNotNull { d -> d.data?.let { UserProfile.from(d.id, it) } }

suspend fun Db.setRole(uid: String, role: Role) {
    // Stores role.raw; update fails if the user document does not exist.
    userDoc(uid).update("role", role.raw).await()
}

/**
 * When banning, the reason is trimmed and cut to 200 characters, so "  spam  " is stored as
 * "spam". Unbanning clears the reason to "".
 */
suspend fun Db.setBan(uid: String, banned: Boolean, reason: String) {
    userDoc(uid).update(mapOf(
        "banned" to banned,
        "banReason" to if (banned) reason.trim().take(200) else "",
    )).await()
}

suspend fun Db.requestRelogin(uid: String) {
    // Each call stores a new random UUID string in reloginNonce.
    userDoc(uid).update("reloginNonce", UUID.randomUUID().toString()).await()
}

/**
 * Search tokens are rebuilt from the new caption and hashtags plus the stored author name; status
 * and other fields are not touched.
 */
suspend fun Db.updateVideo(v: Video, caption: String, hashtags: List<String>) {
    fs.collection("videos").document(v.id).update(mapOf(
        "caption" to caption, "hashtags" to hashtags,
        "tokens" to Video.makeTokens(caption, hashtags, v.authorName),
    )).await()
}

/* --- Видео: модерация, удаление --- */

suspend fun Db.deleteVideo(v: Video) {
    // The video document goes first; a failure here throws before any media or notification is
    // touched.
    fs.collection("videos").document(v.id).delete().await()
    // Подчищаем оригиналы медиа из Supabase.
    for (p in v.photoPaths.ifEmpty { listOf(v.mediaPath) }) Supa.delete(p)
    // Убираем связанные уведомления текущего пользователя (по полю videoId);
    // ошибки здесь не прерывают удаление.
    runCatching {
        // Cleanup runs on the signed-in user's notifications only and is skipped when nobody is
        // signed in.
        val uid = Firebase.auth.currentUser?.uid ?: return@runCatching
        val q = userDoc(uid).collection("notifications")
            .whereEqualTo("videoId", v.id).get().await()
        // Skipping the commit when there are no matches avoids an empty batch write.
        if (q.documents.isNotEmpty()) {
            val b = fs.batch()
            q.documents.forEach { b.delete(it.reference) }
            b.commit().await()
        }
    }
}

/**
 * Модерация: при отклонении удаляем видео и шлём автору уведомление об отклонении
 * (с причиной, если она задана); иначе выставляем видео новый статус и шлём
 * уведомление об одобрении. Видео и уведомление пишутся одним batch'ем.
 * Медиа из Supabase при отклонении удаляются после коммита.
 */
suspend fun Db.setStatus(v: Video, status: VideoStatus, reason: String = "") {
    // The notification reference gets its auto id here, so the batch can create it together with
    // the video change.
    val vRef = fs.collection("videos").document(v.id)
    val nRef = userDoc(v.authorId).collection("notifications").document()

    // Строка «: «…»» в уведомление — по подписи видео (первые 60 символов),
    // либо пусто, если видео было без подписи.
    val quoted = if (v.caption.isEmpty()) "" else ": «${v.caption.take(60)}»"

    // Текст уведомления: «Видео не одобрено» с причиной
    // либо «Видео одобрено» с сообщением о появлении в ленте.
    val rejected = status == VideoStatus.REJECTED
    // For example, an approved video captioned "Hello" gets "Твоё видео одобрено и появилось в
    // ленте: «Hello»". Any status other than REJECTED receives the approval wording.
    val note = if (rejected) {
        "Ваше видео не одобрено$quoted"
    } else {
        "Твоё видео одобрено и появилось в ленте$quoted"
    }
    val reasonTrim = reason.trim()
    // The reason is added only for rejections and only when it is not blank: reason "  spam " adds
    // "\nПричина: spam".
    val msgText = if (rejected && reasonTrim.isNotEmpty()) {
        "$note\nПричина: $reasonTrim"
    } else {
        note
    }
    // Titles follow the same split as the text: rejected or not.
    val title = if (rejected) "Видео не одобрено" else "Видео одобрено"

    val b = fs.batch()
    if (status == VideoStatus.REJECTED) {
        // Отклонённое видео не остаётся в БД: удаляем документ,
        // а после коммита — и файлы в Supabase.
        b.delete(vRef)
    } else {
        b.update(vRef, "status", status.raw)
    }
    val fields = mutableMapOf<String, Any>(
        "title" to title,
        "text" to msgText,
        "createdAt" to ts(),
    )
    // Ссылку на видео получает только уведомление об одобрении.
    if (!rejected) fields["videoId"] = v.id
    b.set(nRef, fields)
    // If the commit throws, no media is deleted and no mention is sent, because both steps come
    // after it.
    b.commit().await()
    if (rejected) {
        // Удалим оригиналы из Supabase после успешного коммита.
        for (p in v.photoPaths.ifEmpty { listOf(v.mediaPath) }) {
            Supa.delete(p)
        }
    } else if (status == VideoStatus.APPROVED) {
        // Упоминания в подписи шлём только после успешной публикации (в ленту).
        notifyMentions(v.caption, v.authorId, v.authorName, "в видео", videoId = v.id)
    }
}

/* --- Скрытые слова: «пасхалки» поиска ---
 * Коллекция «searchEggs»:
 *   keyword (строка, нижний регистр), text (строка), scope (по умолчанию both),
 *   forbidden (bool), createdAt (Timestamp). Читается не более 200 записей;
 *   при ошибке возвращается пустой список. */

suspend fun Db.searchEggs(): List<SearchEgg> = runCatching {
    // Reads at most 200 documents.
    val q = fs.collection("searchEggs").limit(200).get().await()
    q.documents.map { d ->
        val x = d.data ?: emptyMap()
        SearchEgg(
            id = d.id,
            keyword = x.str("keyword").lowercase(),
            text = x.str("text"),
            scope = x.str("scope").ifEmpty { "both" },
            forbidden = x["forbidden"] as? Boolean ?: false,
        )
    }
}.getOrElse { emptyList() }

suspend fun Db.addEgg(keyword: String, text: String, scope: String, forbidden: Boolean) {
    // Auto id, so adding the same keyword twice creates two separate entries. The keyword is
    // lowercased and then trimmed; text and scope are stored as given.
    fs.collection("searchEggs").document().set(
        mapOf(
            "keyword" to keyword.lowercase().trim(),
            "text" to text,
            "scope" to scope,
            "forbidden" to forbidden,
            "createdAt" to ts(),
        )
    ).await()
}

suspend fun Db.deleteEgg(id: String) {
    // Delete errors are swallowed, so callers cannot tell whether the entry was removed.
    runCatching {
        fs.collection("searchEggs").document(id).delete().await()
    }
}

/* --- Репосты: удалить все репосты пользователя --- */

suspend fun Db.deleteAllReposts(uid: String) {
    // Uses the same batched loop as clearHistory.
    deleteAll(userDoc(uid).collection("reposts"))
}

/** Removes a user everywhere: their videos (with media), reposts, username claim and user document. */
suspend fun Db.deleteUserEverywhere(uid: String) {
    // The profile is read first because the username claim needs the username, and the user
    // document is deleted last. Videos go one at a time through deleteVideo, with no limit on the
    // query. The steps are not batched, so an exception part way stops the later steps. With no
    // profile, the username step is skipped.
    val p = profile(uid)
    parseVideos(fs.collection("videos").whereEqualTo("authorId", uid).get().await().documents).forEach { deleteVideo(it) }
    deleteAllReposts(uid)
    p?.let { fs.collection("usernames").document(it.username.lowercase()).delete().await() }
    userDoc(uid).delete().await()
}

/**
 * Maps soundId to a pair of values: whether the soundPrefs entry existed, and the time in
 * milliseconds when that was read.
 */
private val soundCache = mutableMapOf<String, Pair<Boolean, Long>>()

/**
 * Returns the soundPrefs flag together with the sound's current useCount, or null if that count is
 * missing. For example, an entry cached at time t is reused at t+30000 and fetched again at
 * t+60000.
 */
suspend fun Db.soundPref(me: String, soundId: String): Pair<Boolean, Int?> {
    val cached = soundCache[soundId]
    if (cached != null && System.currentTimeMillis() - cached.second < 60_000L) {
        // Even on a cache hit, the sound document is read so useCount stays current; only the
        // soundPrefs read is skipped.
        val d = fs.collection("sounds").document(soundId).get().await()
        return cached.first to (d.get("useCount") as? Number)?.toInt()
    }
    val mine = runCatching {
        // A failed read counts as false, and that false is cached like a real answer.
        userDoc(me).collection("soundPrefs").document(soundId).get().await().exists()
    }.getOrDefault(false)
    // This read is not wrapped, so its errors reach the caller.
    val d = fs.collection("sounds").document(soundId).get().await()
    soundCache[soundId] = mine to System.currentTimeMillis()
    return mine to (d.get("useCount") as? Number)?.toInt()
}

/**
 * Path users/{uid}, shared by every per-user collection in this file.
 */
internal fun userDoc(uid: String): DocumentReference = Db.fs.collection("users").document(uid)

/**
 * Uses the device clock rather than a server timestamp, so "at" and createdAt orderings follow
 * client time.
 */
internal fun ts(): Timestamp = Timestamp.now()

/**
 * A missing or non-Timestamp field gives the current time, not the epoch, so such records sort as
 * newest.
 */
internal fun Map<String, Any?>.date(k: String): Date =
    (this[k] as? Timestamp)?.toDate() ?: Date()

/**
 * Any stored Number is converted with toInt; a missing or non-numeric field gives 0.
 */
internal fun Map<String, Any?>.int(k: String) = (this[k] as? Number)?.toInt() ?: 0

/** Readers for stored maps: a missing or mistyped field gives the default. */
internal fun Map<String, Any?>.str(k: String, default: String = "") = this[k] as? String ?: default
/**
 * Keeps only the String elements; a missing or non-list field gives an empty list.
 */
internal fun Map<String, Any?>.strList(k: String) = (this[k] as? List<*>)?.filterIsInstance<String>().orEmpty()
internal fun Map<String, Any?>.bool(k: String) = this[k] as? Boolean ?: false

/**
 * Writes to an auto-id document in the recipient's notifications; write errors are swallowed.
 */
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
    // videoId is stored only when one is given; systemMessages checks that the video still exists
    // only for notifications that carry one.
    if (videoId != null) d["videoId"] = videoId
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
    // A handle is 3 to 24 characters of letters, digits, underscore and dot after "@".
    val re = Regex("@([A-Za-z0-9_.]{3,24})")
    // Handles are lowercased with leading and trailing dots trimmed, so "@Name." at the end of a
    // sentence becomes "name"; "@..." trims to "" and is dropped. Duplicates are removed in order
    // of first appearance.
    fun handles(s: String) = re.findAll(s)
        .map { it.groupValues[1].lowercase().trim('.') }.filter { it.isNotEmpty() }.distinct().toList()
    val oldSet = handles(old).toSet()
    // take(5) runs before the old filter, so old handles still use up places. For example, new
    // mentions a to f with a in old notify only b to e, and f is never notified.
    val handles = handles(text).take(5).filter { it !in oldSet }
    for (h in handles) {
        val uid = runCatching {
            // The handle is resolved through usernames/{handle}.uid; a missing document, missing
            // field or failed read skips that handle.
            fs.collection("usernames").document(h).get().await()
                .getString("uid")
        }.getOrNull() ?: continue
        if (uid == fromId) continue // себе не отправляем
        // The notification carries the first 140 characters of the text.
        notify(uid, fromId, "@$fromName упомянул(а) вас $context", text.take(140), videoId)
    }
}

// Заявка на подписку в users/{target}/followRequests + уведомление.
suspend fun Db.requestFollow(me: UserProfile, target: String) {
    // The request is written first and its errors are thrown, so no notification goes out without
    // a stored request.
    userDoc(target).collection("followRequests").document(me.id)
        .set(mapOf("at" to ts())).await()
    notify(target, me.id, "Запрос на подписку", "@${me.username} хочет подписаться на вас")
}

suspend fun Db.cancelRequest(me: String, target: String) {
    // Deletes the request from the target's followRequests; errors reach the caller.
    userDoc(target).collection("followRequests").document(me).delete().await()
}

/**
 * Read failures are reported as not requested.
 */
suspend fun Db.hasRequested(me: String, target: String) = runCatching {
    userDoc(target).collection("followRequests").document(me).get().await().exists()
}.getOrDefault(false)

// ─────────────────────── Collections ───────────────────────
suspend fun Db.createCollection(uid: String, name: String): String {
    // Auto-id document; the name is trimmed and then cut to 30 characters. The returned id is what
    // saveVideo stores as collectionId.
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
    // The item reset and the collection delete are separate runCatching blocks, so the collection
    // document is still deleted when the reset fails.
    runCatching {
        val inItems = userDoc(uid).collection("saved")
            .whereEqualTo("collectionId", id).get().await()
        val batch = fs.batch()
        inItems.documents.forEach { batch.update(it.reference, "collectionId", "") }
        batch.commit().await()
    }
    runCatching { userDoc(uid).collection("collections").document(id).delete().await() }
}

// ─────────────────────── Repost ───────────────────────
suspend fun Db.reposts(uid: String): List<RepostItem> {
    // Up to 100 reposts, newest first; read errors reach the caller.
    val snap = userDoc(uid).collection("reposts").limit(100).get().await()
    return snap.documents.map { d ->
        val m = d.data.orEmpty()
        RepostItem(
            id = d.id,
            text = m.str("text"),
            at = m.date("at")
        )
    }.sortedByDescending { it.at }
}

/**
 * Read failures are reported as not reposted.
 */
suspend fun Db.isReposted(uid: String, videoId: String): Boolean =
    runCatching {
        userDoc(uid).collection("reposts").document(videoId).get().await().exists()
    }.getOrElse { false }

suspend fun Db.repost(uid: String, videoId: String, text: String) {
    // Keyed by videoId, so each video has at most one repost per user, and reposting again
    // overwrites the text, which is cut to 500 characters.
    userDoc(uid).collection("reposts").document(videoId)
        .set(mapOf("text" to text.take(500), "at" to ts())).await()
}

suspend fun Db.unrepost(uid: String, videoId: String) {
    userDoc(uid).collection("reposts").document(videoId).delete().await()
}


// ─────────────────────── Comment likes ───────────────────────
suspend fun Db.likedCommentIDs(uid: String, videoId: String): Set<String> =
    runCatching {
        // Marker ids are comment ids; the videoId field limits the result to one video's comments.
        userDoc(uid).collection("commentLikes")
            .whereEqualTo("videoId", videoId).get().await()
            .documents.map { it.id }.toSet()
    }.getOrDefault(emptySet())

/**
 * The user's like marker and the comment counter change in one batch, so likeCount moves by
 * exactly one together with the marker; if the comment is missing, the update fails the whole
 * batch.
 */
suspend fun Db.setCommentLike(
    videoId: String, commentId: String, uid: String,
    liked: Boolean, byAuthor: Boolean = false
) {
    val commentRef = fs.collection("videos").document(videoId)
        .collection("comments").document(commentId)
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
    // likedByAuthor is written only for the author's own like, and it takes the new liked value.
    if (byAuthor) update["likedByAuthor"] = liked
    batch.update(commentRef, update)
    batch.commit().await()
}

// ─────────────────────── Mapping ───────────────────────
private fun stickerOf(d: DocumentSnapshot): Sticker {
    // Missing fields read as "" and a missing createdAt reads as the current time, through the
    // shared readers.
    val x = d.data.orEmpty()
    return Sticker(
        id = d.id,
        ownerId = x.str("ownerId"),
        name = x.str("name"),
        imageURL = x.str("imageURL"),
        path = x.str("path"),
        createdAt = x.date("createdAt"),
        baseURL = x.str("baseURL"),
        basePath = x.str("basePath")
    )
}

/**
 * Maps a sound id to a pair of values: whether the document existed, and the time in milliseconds
 * when that was read.
 */
private val soundExistsCache = mutableMapOf<String, Pair<Boolean, Long>>()

suspend fun Db.deleteSound(s: Sound) {
    // Firestore errors are ignored, so the stored file is deleted even if the document delete
    // failed.
    runCatching { fs.collection("sounds").document(s.id).delete().await() }
    Supa.delete(s.path)
}

/** Whether a sound document still exists, cached briefly. */
suspend fun Db.soundExists(id: String): Boolean? {
    // A result younger than 60 seconds is returned without a read.
    soundExistsCache[id]?.let { (v, t) -> if (System.currentTimeMillis() - t < 60_000) return v }
    // A failed read returns null and is not cached, so the next call reads again.
    val r = runCatching { fs.collection("sounds").document(id).get().await().exists() }.getOrNull() ?: return null
    soundExistsCache[id] = r to System.currentTimeMillis()
    return r
}

/**
 * Merges the broadcasts the user has not hidden with the user's own notifications, each tagged
 * with its prefix.
 */
suspend fun Db.systemMessages(uid: String): List<SystemMessage> {
    val out = mutableListOf<SystemMessage>()
    // Broadcasts the user has dismissed (hiddenBroadcasts/{broadcastId}).
    val hidden = runCatching { userDoc(uid).collection("hiddenBroadcasts").get().await().documents.map { it.id }.toSet() }
        .getOrDefault(emptySet())
    // Up to 100 broadcasts; if this read fails, the list holds only notifications.
    runCatching {
        fs.collection("broadcasts").limit(100).get().await().documents
            .filter { it.id !in hidden }
            .forEach { out.add(systemMessageOf("b_", it)) }
    }
    // Clean stale notifications (video deleted) and skip them from the list.
    runCatching {
        // Up to 100 notifications; each one that carries a videoId costs an extra videoExists
        // read.
        userDoc(uid).collection("notifications").limit(100).get().await().documents.forEach { n ->
            val vid = n.getString("videoId") ?: ""
            // A notification is deleted only when its video is known to be gone (false). A failed
            // check (null) keeps the notification in the list.
            if (vid.isNotEmpty() && videoExists(vid) == false) runCatching { n.reference.delete().await() }
            else out.add(systemMessageOf("n_", n))
        }
    }
    // Sorted by createdAt ascending, so the oldest message comes first.
    return out.sortedWith(compareBy { it.createdAt })
}
