package com.example.techtok

import java.util.Date

// ユーザー間 1 対 1 DM のメッセージ。
data class ChatMessage(
    val id: String,
    val senderId: String,
    val text: String,
    val stickerURL: String?,          // スタンプ画像 URL（無ければ null）
    val createdAt: Date,
    val videoId: String = "",
    val reactions: Map<String, String> = emptyMap(),  // uid -> emoji
    val pending: Boolean = false,     // ローカル送信中の表示用
    val stickerId: String = "",       // スタンプ ID
    val replyToId: String = "",       // 引用元メッセージの docID（空ならリプライでない）
    val replyToText: String = "",     // 引用表示用のスナップショット
    val replyToSender: String = ""    // 引用元送信者名のスナップショット
)
