/*
 * Click handler that launches openMessageVideo in the given scope, so the non-suspending invoke
 * can start the suspending Db lookup.
 */
package com.example.techtok.ui

import androidx.compose.runtime.MutableState
import com.example.techtok.SystemMessage
import com.example.techtok.Video
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenMessageVideoClick(
    private val scope: CoroutineScope,
    private val message: SystemMessage,
    private val open: MutableState<Video?>
) : Function0<Unit> {
    override fun invoke() {
        // Returns at once; open changes later, when the coroutine finishes.
        scope.launch {
            openMessageVideo(message, open)
        }
    }
}
