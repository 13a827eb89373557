/*
 * Turns deletion of one video into a no-argument function object that a click handler can hold and
 * call.
 */
package com.example.techtok.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.techtok.Db
import com.example.techtok.Sound
import com.example.techtok.Sticker
import com.example.techtok.UserProfile
import com.example.techtok.Video
import com.example.techtok.deleteVideo
import kotlinx.coroutines.CoroutineScope

internal class DeleteVideoAction(
    private val video: Video,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val tab: MutableIntState,
    private val pending: MutableState<List<Video>>,
    private val all: MutableState<List<Video>>,
    private val users: MutableState<List<UserProfile>>,
    private val stickers: MutableState<List<Sticker>>,
    private val sounds: MutableState<List<Sound>>
) : () -> Unit {
    override fun invoke() {
        // The deletion happens only inside the block given to runModerationAction, which receives
        // the scope, error, tab and the five list states unchanged.
        runModerationAction(scope, error, tab, pending, all, users, stickers, sounds) { Db.deleteVideo(video) }
    }
}
