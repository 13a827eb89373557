/*
 * Saves an edited caption, with the hashtags parsed from it, through Db.updateVideo.
 */
package com.example.techtok.ui

import androidx.compose.runtime.MutableState
import com.example.techtok.Db
import com.example.techtok.Video
import com.example.techtok.updateVideo

suspend fun updateVideoTags(video: Video, caption: MutableState<String>) {
    val text = caption.value
    Db.updateVideo(video, text, hashtags(text))
}

/**
 * Lowercased and deduplicated in first-seen order, so "#Kotlin #kotlin #AI!" gives [kotlin, ai].
 */
internal fun hashtags(text: String) = Regex("""#([\p{L}\p{N}_]+)""").findAll(text)
        .map { it.groupValues[1].lowercase() }
        .distinct()
        .toList()
