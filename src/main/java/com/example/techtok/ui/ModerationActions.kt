package com.example.techtok.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.techtok.Db
import com.example.techtok.Sound
import com.example.techtok.Sticker
import com.example.techtok.UserProfile
import com.example.techtok.Video
import com.example.techtok.allStickers
import com.example.techtok.allVideos
import com.example.techtok.pending
import com.example.techtok.sounds
import com.example.techtok.users
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs a moderation action in [scope], shows its failure in [error], then reloads the list of the
 * tab selected when the reload runs (0 pending, 1 all videos, 2 users, 3 stickers, 4 sounds).
 * An empty block is a plain reload.
 */
fun runModerationAction(
    scope: CoroutineScope, error: MutableState<String?>, tab: MutableIntState,
    pending: MutableState<List<Video>>, all: MutableState<List<Video>>, users: MutableState<List<UserProfile>>,
    stickers: MutableState<List<Sticker>>, sounds: MutableState<List<Sound>>, block: suspend () -> Unit,
) {
    scope.launch {
        try { block() } catch (e: Throwable) { error.value = e.localizedMessage }
        try { when (tab.intValue) {
            0 -> pending.value = Db.pending()
            1 -> all.value = Db.allVideos()
            2 -> users.value = Db.users()
            3 -> stickers.value = Db.allStickers()
            4 -> sounds.value = Db.sounds()
        } } catch (e: Throwable) { error.value = e.localizedMessage }
    }
}
