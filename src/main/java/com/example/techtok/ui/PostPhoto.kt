package com.example.techtok.ui

import android.net.Uri

import java.util.UUID

/** Фото поста + надписи поверх него. */
data class PostPhoto(val uri: Uri, val texts: List<OverlayText> = emptyList(),
                     val id: String = UUID.randomUUID().toString())
