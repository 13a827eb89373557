/*
 * Packages a relogin request for one user as a no-argument function object that can serve as a
 * click handler.
 */
package com.example.techtok.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.techtok.Db
import com.example.techtok.Sound
import com.example.techtok.Sticker
import com.example.techtok.UserProfile
import com.example.techtok.Video
import com.example.techtok.requestRelogin
import kotlinx.coroutines.CoroutineScope

internal class RequestReloginAction(
    private val profile: UserProfile,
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
        // This follows the same path as the other moderation actions: the scope, error, tab and
        // five list states go to runModerationAction. Only the block differs, and here it calls
        // Db.requestRelogin with the profile's id.
        runModerationAction(scope, error, tab, pending, all, users, stickers, sounds) {
            Db.requestRelogin(profile.id)
        }
    }
}
