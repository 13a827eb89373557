/*
 * Renders a button that kicks all of the user's devices except the current one, then reloads the
 * shared device list.
 */
package com.example.techtok.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.techtok.AppSettings
import com.example.techtok.DeviceInfo
import com.example.techtok.DeviceService
import com.example.techtok.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DevicesScreenOthersItem(
    val scope: CoroutineScope,
    val me: UserProfile,
    val listState: MutableState<List<DeviceInfo>>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // Every device except the current one
        val others = listState.value
            .filter { d -> d.id != AppSettings.deviceId }
        // No button is shown when the list is empty or holds only the current device.
        if (others.isNotEmpty()) {
            // Keyed on others, so a changed list rebuilds the handler with the new ids and does
            // not kick a stale set.
            val onClick = remember<() -> Unit>(scope, me, others) {
                {
                    scope.launch {
                        // All other devices are signed out in one call.
                        DeviceService.kick(me.id, others.map { it.id })
                        // The new list recomposes this item, which hides the button once no other
                        // devices remain.
                        loadDevices(me, listState)
                    }
                }
            }
            TextButton(onClick) {
                Text("Sign out other devices")
            }
        }
    }
}
