package com.example.techtok

import java.util.Date

/**
 * System message shown to the user. May carry photos and an optional
 * linked video.
 */
data class SystemMessage(
    val id: String,
    val title: String,
    val text: String,
    val createdAt: Date,
    val photoURLs: List<String> = emptyList(),
    val videoId: String = ""
)
