/*
 * An immutable record of one sticker: owner, name, image URL, path and date. The base URL and base
 * path default to empty.
 */
package com.example.techtok

import java.util.Date

data class Sticker(
    val id: String,
    val ownerId: String,
    val name: String,
    val imageURL: String,
    val path: String,
    val createdAt: Date,
    val baseURL: String = "",
    val basePath: String = ""
)
