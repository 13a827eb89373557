package com.example.techtok

import android.os.Build
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

/**
 * Активные сессии — коллекция devices в документе пользователя, где
 * deviceId — идентификатор документа. На каждом входе мы обновляем
 * lastActive, а при первом появлении — создаём документ и, если у
 * пользователя уже есть другие устройства, пишем уведомление «новый вход».
 * kick помечает устройства revoked=true.
 */
object DeviceService {

    private fun col(uid: String) = userDoc(uid).collection("devices")

    private fun parse(d: DocumentSnapshot): DeviceInfo {
        val x = d.data.orEmpty()
        return DeviceInfo(
            id = d.id,
            name = x.str("name").ifEmpty { "Устройство" },
            model = x.str("model"),
            osVersion = x.str("osVersion"),
            ip = x.str("ip"),
            country = x.str("country"),
            city = x.str("city"),
            createdAt = x.date("createdAt"),
            lastActive = x.date("lastActive"),
            revoked = x["revoked"] as? Boolean ?: false
        )
    }

    suspend fun register(uid: String, deviceId: String) {
        val ref = col(uid).document(deviceId)
        val existing = runCatching { ref.get().await() }.getOrNull()
        val data = mutableMapOf<String, Any>(
            "name" to Build.MODEL,
            "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "osVersion" to Build.VERSION.RELEASE,
            "lastActive" to ts(),
            "revoked" to false,
            // IP/страну в клиенте не определяем — пишем пустые значения.
            "ip" to "",
            "country" to "",
            "city" to ""
        )
        // A failed read (null) is not taken for a new device.
        if (existing?.exists() == false) {
            data["createdAt"] = ts()
            // Проверяем, не первый ли это девайс пользователя — если другие
            // уже были, шлём уведомление «новый вход».
            val others = runCatching { col(uid).limit(1).get().await().documents.size }
                .getOrDefault(0)
            runCatching { ref.set(data).await() }
            if (others > 0) {
                runCatching {
                    userDoc(uid).collection("notifications").document().set(
                        mapOf(
                            "title" to "Новый вход в аккаунт",
                            "text" to "Вход с нового устройства: ${data["model"]}, Android ${data["osVersion"]}\n" +
                                "Если это были не вы, завершите сеанс в Настройки → Устройства.",
                            "createdAt" to ts(),
                            "kind" to "device"
                        )
                    ).await()
                }
            }
        } else {
            runCatching { ref.update(data).await() }
        }
    }

    suspend fun list(uid: String): List<DeviceInfo> = runCatching {
        col(uid)
            .limit(50L)
            .get().await().documents
            .map { parse(it) }
            .sortedByDescending { it.lastActive }
    }.getOrDefault(emptyList())

    suspend fun kick(uid: String, ids: List<String>) {
        // Each device is marked on its own, so an id that was already removed does not stop the
        // rest; the caller's reload shows which sessions ended.
        ids.forEach { id -> runCatching { col(uid).document(id).update("revoked", true).await() } }
    }

    suspend fun remove(uid: String, deviceId: String) {
        runCatching { col(uid).document(deviceId).delete().await() }
    }
}
