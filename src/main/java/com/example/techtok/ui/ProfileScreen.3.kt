package com.example.techtok.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

/**
 * Reading through .value lets Compose recompose readers when a write changes the state.
 */
private fun readName(nameDelegate: MutableState<String>): String = nameDelegate.value
private fun writeName(nameDelegate: MutableState<String>, s: String) { nameDelegate.value = s }
private fun readBio(bioDelegate: MutableState<String>): String = bioDelegate.value
private fun writeBio(bioDelegate: MutableState<String>, s: String) { bioDelegate.value = s }
private fun readPriv(privDelegate: MutableState<Boolean>): Boolean = privDelegate.value
private fun writePriv(privDelegate: MutableState<Boolean>, v: Boolean) { privDelegate.value = v }

private fun readAvatarUrl(avatarUrlDelegate: MutableState<String>): String = avatarUrlDelegate.value
internal fun writeAvatarUrl(avatarUrlDelegate: MutableState<String>, s: String) { avatarUrlDelegate.value = s }

private fun readAvatarPath(avatarPathDelegate: MutableState<String>): String = avatarPathDelegate.value
internal fun writeAvatarPath(avatarPathDelegate: MutableState<String>, s: String) { avatarPathDelegate.value = s }

internal fun readBusy(busyDelegate: MutableState<Boolean>): Boolean = busyDelegate.value
internal fun writeBusy(busyDelegate: MutableState<Boolean>, v: Boolean) { busyDelegate.value = v }

private fun readErr(errDelegate: MutableState<String>): String = errDelegate.value
internal fun writeErr(errDelegate: MutableState<String>, s: String) { errDelegate.value = s }

// Handles the image picker result; a cancelled pick (null uri) does nothing.
private fun pickResult(
    scope: kotlinx.coroutines.CoroutineScope,
    myId: String,
    ctx: android.content.Context,
    busyDelegate: MutableState<Boolean>,
    errDelegate: MutableState<String>,
    avatarUrlDelegate: MutableState<String>,
    avatarPathDelegate: MutableState<String>,
    uri: android.net.Uri?,
) {
    if (uri != null) {
        // launch returns at once, so the picker callback never waits; the upload runs in scope and
        // stops if scope is cancelled.
        scope.launch {
            // The state holders are passed rather than their values, so the upload can later write
            // busy, error and avatar state and readers see it.
            uploadPickedAvatar(
                myId,
                ctx,
                uri,
                busyDelegate,
                errDelegate,
                avatarUrlDelegate,
                avatarPathDelegate,
            )
        }
    }
}
