/*
 * Uploads a picked audio file to storage, records it as a Sound owned by me, and reloads the
 * shared sound list; busy spans the whole run and error receives any exception message.
 */
package com.example.techtok.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.techtok.Db
import com.example.techtok.Sound
import com.example.techtok.Supa
import com.example.techtok.UserProfile
import com.example.techtok.createSound
import com.example.techtok.sounds
import java.util.Date
import java.util.UUID

internal suspend fun soundPickerUpload(
    ctx: Context,
    uri: Uri,
    me: UserProfile,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    title: MutableState<String>,
    soundList: MutableState<List<Sound>>,
) {
    busy.value = true
    error.value = null
    try {
        val id = UUID.randomUUID().toString()
        // Falls back to audio/mpeg when the resolver reports no type, which then maps to the mp3
        // extension.
        val mime = ctx.contentResolver.getType(uri) ?: "audio/mpeg"
        val ext = when {
            // Checked in order, so audio/mp4 gives m4a, audio/x-wav gives wav, and anything else
            // gives mp3.
            mime.contains("mp4") || mime.contains("aac") || mime.contains("m4a") -> "m4a"
            mime.contains("wav") -> "wav"
            else -> "mp3"
        }
        val path = "sounds/${me.id}/$id.$ext"
        val url = Supa.upload(ctx, uri, path, mime)
        val name = title.value.trim().ifEmpty { "Мой звук" }
        Db.createSound(Sound(id, name, me.id, me.username, url, path, 0, false, Date()))
        title.value = ""
        soundList.value = Db.sounds()
    } catch (e: Exception) {
        error.value = e.localizedMessage
    }
    busy.value = false
}
