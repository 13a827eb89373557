/*
 * An immutable record of one sound: title, author, URL, path, use count, original flag and
 * creation date.
 */
package com.example.techtok

import java.util.Date

data class Sound(
    val id: String,
    val title: String,
    val authorId: String,
    val authorName: String,
    val url: String,
    val path: String,
    val useCount: Int,
    val original: Boolean,
    val createdAt: Date
)
