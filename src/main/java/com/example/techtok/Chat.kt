package com.example.techtok

import java.util.Date

data class Chat(
    val id: String,
    val members: List<String>,      // 恰好 2 人
    val initiatorId: String,        // 追加方
    val status: String,             // 既定値 "pending"
    val lastMessage: String,
    val lastAt: Date,
    val lastSenderId: String,
    val unread: Map<String, Int> = emptyMap(),  // uid -> 未読件数
    val deleteRequestedBy: String = ""          // 削除リクエスト中の uid
) {
    /**
     * Falls back to me when both members are the same uid, so a self-chat still has a partner.
     */
    fun other(me: String): String = members.firstOrNull { it != me } ?: me
    /**
     * A uid with no unread entry counts as 0.
     */
    fun unread(me: String): Int = unread[me] ?: 0

    companion object {
        fun from(id: String, d: Map<String, Any?>): Chat? {
            val m = (d["members"] as? List<*>)?.filterIsInstance<String>()
                ?: return null
            // Non-string entries were already dropped, so a list with a non-string member also
            // fails here and the whole chat is skipped.
            if (m.size != 2) return null
            // 文字列でないキーは捨て、数値でない値は 0 として扱う
            val u = (d["unread"] as? Map<*, *>)?.mapNotNull { (k, v) ->
                (k as? String)?.let { it to ((v as? Number)?.toInt() ?: 0) }
            }?.toMap() ?: emptyMap()
            return Chat(
                id = id,
                members = m,
                initiatorId = d.str("initiatorId"),
                status = d.str("status", "pending"),
                lastMessage = d.str("lastMessage"),
                lastAt = d.date("lastAt"),
                lastSenderId = d.str("lastSenderId"),
                unread = u,
                deleteRequestedBy = d.str("deleteRequestedBy")
            )
        }
    }
}
