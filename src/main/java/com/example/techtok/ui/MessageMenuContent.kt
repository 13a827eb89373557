/*
 * Fills a dropdown menu for one chat message with a row of tappable reaction emojis, a Reply entry
 * and, only for the user's own messages, a Delete entry. Every action first sets menuFor to null,
 * which closes the menu before anything else happens. Reacting and deleting run as coroutines in
 * the supplied scope, so the click handler returns at once. Reply only stores the message in
 * replyTo for other code to read.
 */
package com.example.techtok.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.techtok.ChatMessage
import com.example.techtok.Db
import com.example.techtok.UserProfile
import com.example.techtok.deleteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.MessageMenuContent(
    m: ChatMessage,
    mine: Boolean,
    scope: CoroutineScope,
    id: String,
    me: UserProfile,
    menuFor: MutableState<ChatMessage?>,
    replyTo: MutableState<ChatMessage?>
) {
    // Quick reaction picker
    Row(
        Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        reactions.forEach { e ->
            Text(
                e,
                modifier = Modifier
                    .clickable {
                        menuFor.value = null
                        // The user's current reaction is read here, at click time, and passed
                        // along with the tapped emoji e.
                        val mineReaction = m.reactions[me.id]
                        scope.launch { toggleReactionAction(id, m, me, mineReaction, e) }
                    }
                    .padding(6.dp)
            )
        }
    }
    DropdownMenuItem(
        text = { Text("Reply") },
        onClick = {
            menuFor.value = null
            replyTo.value = m
        }
    )
    // Delete appears only when mine is true.
    if (mine) {
        DropdownMenuItem(
            text = { Text("Delete") },
            onClick = {
                menuFor.value = null
                scope.launch {
                    // runCatching swallows any failure, so a failed delete leaves the screen
                    // unchanged and shows no error.
                    runCatching { Db.deleteMessage(id, m.id) }
                }
            }
        )
    }
}
