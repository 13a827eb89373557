/*
 * Deletes one system message for the user from Db, then drops it from the shown list.
 */
package com.example.techtok.ui

import androidx.compose.runtime.MutableState
import com.example.techtok.Db
import com.example.techtok.SystemMessage
import com.example.techtok.UserProfile
import com.example.techtok.deleteSystemMessage

internal suspend fun removeMessage(
    me: UserProfile,
    message: SystemMessage,
    items: MutableState<List<SystemMessage>>
) {
    Db.deleteSystemMessage(me.id, message)
    // Matches by id, so every entry sharing that id is removed.
    items.value = items.value.filter { it.id != message.id }
}
