package com.example.techtok

import java.util.Date

data class Comment(
    val id: String,
    val authorId: String,
    val authorName: String,
    val text: String,
    val stickerURL: String?,
    val createdAt: Date,
    // --- रिप्लाई + लाइक के लिए फ़ील्ड (सबके default मान हैं) ---
    val stickerId: String = "",   // स्टिकर की आईडी
    val parentId: String = "",    // पैरेंट की आईडी
    val replyToName: String = "", // किसका रिप्लाई है
    val likeCount: Int = 0,       // कुल लाइक्स
    val likedByAuthor: Boolean = false  // क्या ऑथर ने लाल दिल (❤️) दिया है
)
