/*
 * Passes the upload screen's publish state straight to uploadScreenPublish.
 */
package com.example.techtok.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.techtok.Sound
import com.example.techtok.UserProfile

/**
 * Arguments are forwarded by position, so this parameter order must match uploadScreenPublish's;
 * the result is whatever that call returns.
 */
internal suspend fun uploadScreenPublishStep(
    photos: SnapshotStateList<PostPhoto>,
    ctx: Context,
    me: UserProfile,
    caption: MutableState<String>,
    message: MutableState<String?>,
    videoUri: MutableState<Uri?>,
    busy: MutableState<Boolean>,
    sound: MutableState<Sound?>,
    progress: MutableState<String>,
    shareOriginal: MutableState<Boolean>,
) = uploadScreenPublish(
    photos,
    ctx,
    me,
    caption,
    message,
    videoUri,
    busy,
    sound,
    progress,
    shareOriginal,
)
