package com.example.techtok

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

/** Каталог стикеров. Берём с запасом и сортируем локально. */
suspend fun Db.allStickers(): List<Sticker> =
    fs.collection("stickers").limit(300).get().await().documents.map { stickerOf(it) }
        .sortedByDescending { it.createdAt }

/** Создание стикера-записи. layers начинаем с пустого списка. */
suspend fun Db.createSticker(s: Sticker) {
    // set replaces the whole document, so reusing an existing id resets layers to empty.
    fs.collection("stickers").document(s.id).set(
        mapOf(
            "ownerId" to s.ownerId,
            "name" to s.name,
            "imageURL" to s.imageURL,
            "path" to s.path,
            "createdAt" to com.google.firebase.Timestamp(s.createdAt),
            "baseURL" to s.baseURL,
            "basePath" to s.basePath,
            "layers" to emptyList<Any>(),
        ),
    ).await()
}

suspend fun Db.deleteSticker(s: Sticker) {
    // The record is removed before its files. If a storage delete throws, the files stay behind,
    // but no record points to missing images.
    fs.collection("stickers").document(s.id).delete().await()
    Supa.delete(s.path)
    Supa.delete(s.basePath)
}

/** Избранное пользователя; при ошибке — пустой список. */
suspend fun Db.favorites(uid: String): List<Sticker> = runCatching {
    userDoc(uid).collection("favorites").limit(300).get().await().documents
        .map { stickerOf(it) }.sortedByDescending { it.createdAt }
}.getOrDefault(emptyList())

suspend fun Db.addFavorite(uid: String, s: Sticker) {
    // Only listing fields are copied. Re-adding the same id overwrites it rather than duplicating.
    userDoc(uid).collection("favorites").document(s.id).set(
        mapOf(
            "ownerId" to s.ownerId,
            "name" to s.name,
            "imageURL" to s.imageURL,
            "path" to s.path,
            "createdAt" to com.google.firebase.Timestamp(s.createdAt),
        ),
    ).await()
}

suspend fun Db.removeFavorite(uid: String, stickerId: String) {
    userDoc(uid).collection("favorites").document(stickerId).delete().await()
}

/* ──────────── МУЗЫКА ──────────── */

private fun soundOf(d: DocumentSnapshot): Sound {
    val m = d.data ?: emptyMap<String, Any>()
    return Sound(
        id = d.id,
        title = m.s("title").ifEmpty { "Звук" },
        authorId = m.s("authorId"),
        authorName = m.s("authorName"),
        url = m.s("url"),
        path = m.s("path"),
        useCount = m.i("useCount"),
        original = m["original"] as? Boolean ?: false,
        createdAt = m.d("createdAt"),
    )
}

suspend fun Db.sounds(): List<Sound> = runCatching {
    // Firestore leaves out documents that lack a useCount field, so such sounds are never listed.
    fs.collection("sounds").orderBy("useCount", Query.Direction.DESCENDING)
        .limit(150).get().await().documents.map { soundOf(it) }
}.getOrDefault(emptyList())

suspend fun Db.sound(id: String): Sound? = runCatching {
    val d = fs.collection("sounds").document(id).get().await()
    // A missing document and a failed read both give null.
    if (d.exists()) soundOf(d) else null
}.getOrNull()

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
            "createdAt" to com.google.firebase.Timestamp(s.createdAt),
        ),
    ).await()
}

/** Увеличивает счётчик использований звука; ошибки игнорируются. */
suspend fun Db.bumpSound(id: String) {
    runCatching {
        // The increment is applied atomically on the server, so concurrent bumps are not lost. The
        // update fails if the sound document does not exist, and that failure is swallowed.
        fs.collection("sounds").document(id).update("useCount", FieldValue.increment(1)).await()
    }
}
