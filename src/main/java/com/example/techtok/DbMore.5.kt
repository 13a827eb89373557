package com.example.techtok

import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.tasks.await

/* --- Видео: модерация, удаление --- */

suspend fun Db.deleteVideo(v: Video) {
    // The document goes first, so a failure in the media cleanup below still leaves the video
    // removed.
    fs.collection("videos").document(v.id).delete().await()
    // Подчищаем оригиналы медиа из Supabase.
    for (p in v.photoPaths.ifEmpty { listOf(v.mediaPath) }) Supa.delete(p)
    // Убираем связанные уведомления текущего пользователя (по полю videoId);
    // ошибки здесь не прерывают удаление.
    runCatching {
        // With no signed-in user, no notifications are removed.
        val uid = Firebase.auth.currentUser?.uid ?: return@runCatching
        val q = userDoc(uid).collection("notifications")
            .whereEqualTo("videoId", v.id).get().await()
        // No commit is made when nothing matched.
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
    val vRef = fs.collection("videos").document(v.id)
    // The notification id is generated on the client, before the batch is committed.
    val nRef = userDoc(v.authorId).collection("notifications").document()

    // Строка «: «…»» в уведомление — по подписи видео (первые 60 символов),
    // либо пусто, если видео было без подписи.
    val quoted = if (v.caption.isEmpty()) "" else ": «${v.caption.take(60)}»"

    // Текст уведомления: «Видео не одобрено» с причиной
    // либо «Видео одобрено» с сообщением о появлении в ленте.
    val rejected = status == VideoStatus.REJECTED
    val note = if (rejected) {
        "Ваше видео не одобрено$quoted"
    } else {
        "Твоё видео одобрено и появилось в ленте$quoted"
    }
    // A reason made only of whitespace counts as no reason.
    val reasonTrim = reason.trim()
    val msgText = if (rejected && reasonTrim.isNotEmpty()) {
        "$note\nПричина: $reasonTrim"
    } else {
        note
    }
    val title = if (rejected) "Видео не одобрено" else "Видео одобрено"

    val doStatus: suspend () -> Unit = {
        val b = fs.batch()
        if (status == VideoStatus.REJECTED) {
            // Отклонённое видео не остаётся в БД: удаляем документ,
            // а после коммита — и файлы в Supabase.
            b.delete(vRef)
        } else {
            // An update on a missing document fails the whole batch, so no notification is written
            // either.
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
        b.commit().await()
        if (rejected) {
            // Удалим оригиналы из Supabase после успешного коммита.
            for (p in v.photoPaths.ifEmpty { listOf(v.mediaPath) }) {
                // Reached only after a successful commit. If the commit throws, the files are
                // kept.
                Supa.delete(p)
            }
        } else if (status == VideoStatus.APPROVED) {
            // Упоминания в подписи шлём только после успешной публикации (в ленту).
            notifyMentions(v.caption, v.authorId, v.authorName, "в видео", videoId = v.id)
        }
    }

    doStatus()
}

/* --- Скрытые слова: «пасхалки» поиска ---
 * Коллекция «searchEggs»:
 *   keyword (строка, нижний регистр), text (строка), scope (по умолчанию both),
 *   forbidden (bool), createdAt (Timestamp). Читается не более 200 записей;
 *   при ошибке возвращается пустой список. */

suspend fun Db.searchEggs(): List<SearchEgg> = runCatching {
    // Without an ordering, Firestore returns the first 200 records by document ID.
    val q = fs.collection("searchEggs").limit(200).get().await()
    q.documents.map { d ->
        val x = d.data ?: emptyMap()
        // Keyword is lowercased on read as well, so records written elsewhere still match.
        SearchEgg(
            id = d.id,
            keyword = x.s("keyword").lowercase(),
            text = x.s("text"),
            scope = x.s("scope").ifEmpty { "both" },
            forbidden = x["forbidden"] as? Boolean ?: false,
        )
    }
}.getOrElse { emptyList() }

/**
 * An empty scope is stored as is and reads back as "both".
 */
suspend fun Db.addEgg(keyword: String, text: String, scope: String, forbidden: Boolean) {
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
    // Errors are swallowed, so a failed delete is silent.
    runCatching {
        fs.collection("searchEggs").document(id).delete().await()
    }
}

/* --- Репосты: удалить все репосты пользователя --- */

suspend fun Db.deleteAllReposts(uid: String) {
    deleteAll(userDoc(uid).collection("reposts"))
}
