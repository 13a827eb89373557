/*
 * Click handler holding the user, message and list; when invoked, it launches removeMessage in the
 * given scope.
 */
package com.example.techtok.ui

import androidx.compose.runtime.MutableState
import com.example.techtok.SystemMessage
import com.example.techtok.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveMessageClick(
    private val scope: CoroutineScope,
    private val me: UserProfile,
    private val message: SystemMessage,
    private val items: MutableState<List<SystemMessage>>
) : Function0<Unit> {
    override fun invoke() {
        // Each click starts its own coroutine, so repeated clicks may run the delete more than
        // once.
        scope.launch {
            removeMessage(me, message, items)
        }
    }
}
