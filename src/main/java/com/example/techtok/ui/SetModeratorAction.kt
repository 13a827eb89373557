/*
 * Promotes one user to the MODERATOR role when invoked, as a no-argument function object that a
 * click handler can keep.
 */
package com.example.techtok.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.techtok.Db
import com.example.techtok.Role
import com.example.techtok.Sound
import com.example.techtok.Sticker
import com.example.techtok.UserProfile
import com.example.techtok.Video
import com.example.techtok.setRole
import kotlinx.coroutines.CoroutineScope

internal class SetModeratorAction(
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
        // The role change happens inside the block handed to runModerationAction, with the same
        // scope, error, tab and list states as the other moderation actions. Only Role.MODERATOR
        // and the profile id are specific to this action.
        runModerationAction(scope, error, tab, pending, all, users, stickers, sounds) {
            Db.setRole(profile.id, Role.MODERATOR)
        }
    }
}
