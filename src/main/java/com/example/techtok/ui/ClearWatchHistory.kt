/*
 * Clears the user's watch history in Db, then empties the shown video list to match.
 */
package com.example.techtok.ui

import androidx.compose.runtime.MutableState
import com.example.techtok.Db
import com.example.techtok.UserProfile
import com.example.techtok.Video
import com.example.techtok.clearHistory

internal suspend fun clearWatchHistory(
    me: UserProfile,
    videos: MutableState<List<Video>>
) {
    Db.clearHistory(me.id)
    // Skipped if clearHistory throws.
    videos.value = emptyList()
}
