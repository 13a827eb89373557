/*
 * Deletes every listed system message for the user from Db one at a time, then empties the shown
 * list.
 */
package com.example.techtok.ui

import androidx.compose.runtime.MutableState
import com.example.techtok.Db
import com.example.techtok.SystemMessage
import com.example.techtok.UserProfile
import com.example.techtok.deleteSystemMessage

internal suspend fun clearNotifications(
    me: UserProfile,
    items: MutableState<List<SystemMessage>>
) {
    items.value.forEach { Db.deleteSystemMessage(me.id, it) }
    // Reached only if no delete throws.
    items.value = emptyList()
}
