/*
 * Click action that kicks one device for the user in the given scope, then reloads the device list
 * into the shared state.
 */
package com.example.techtok.ui

import androidx.compose.runtime.MutableState
import com.example.techtok.DeviceInfo
import com.example.techtok.DeviceService
import com.example.techtok.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DevicesScreenKickAction(
    val scope: CoroutineScope,
    val me: UserProfile,
    val device: DeviceInfo,
    val listState: MutableState<List<DeviceInfo>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            DeviceService.kick(me.id, listOf(device.id))
            // The reload runs after the kick in the same coroutine, so listState receives the list
            // as it stands after the kick.
            loadDevices(me, listState)
        }
    }
}
