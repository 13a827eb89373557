/*
 * Uploads a picked image as a sticker by storing the file with Supa, recording a Sticker with Db,
 * then reloading the lists, reporting progress and errors through the given states.
 */
package com.example.techtok.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.techtok.Db
import com.example.techtok.Sticker
import com.example.techtok.Supa
import com.example.techtok.UserProfile
import com.example.techtok.createSticker
import java.util.Date
import java.util.UUID

suspend fun uploadSticker(
    ctx: Context,
    uri: Uri,
    me: UserProfile,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    all: MutableState<List<Sticker>>,
    favs: MutableState<List<Sticker>>
) {
    busy.value = true; error.value = null
    try {
        // The same random id names the stored file and becomes the sticker's id.
        val id = UUID.randomUUID().toString()
        // An unknown MIME type falls back to image/png, which gives the png extension.
        val mime = ctx.contentResolver.getType(uri) ?: "image/png"
        // Any type without png or webp, such as image/gif, gets jpg.
        val ext = when {
            mime.contains("png") -> "png"
            mime.contains("webp") -> "webp"
            else -> "jpg"
        }
        val path = "stickers/${me.id}/${id}.$ext"
        val url = Supa.upload(ctx, uri, path, mime)
        Db.createSticker(Sticker(id = id, ownerId = me.id, name = "Стикер", imageURL = url, path = path, createdAt = Date()))
        reload(me, all, favs)
    } catch (e: Exception) { error.value = e.localizedMessage }
    // This runs after the catch, so busy also resets when the upload, insert or reload throws.
    busy.value = false
}
