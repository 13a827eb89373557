/*
 * Loads the video a system message refers to and stores it in the open state.
 */
package com.example.techtok.ui

import androidx.compose.runtime.MutableState
import com.example.techtok.Db
import com.example.techtok.SystemMessage
import com.example.techtok.Video
import com.example.techtok.video

internal suspend fun openMessageVideo(
    message: SystemMessage,
    open: MutableState<Video?>
) {
    open.value = Db.video(message.videoId)
}
