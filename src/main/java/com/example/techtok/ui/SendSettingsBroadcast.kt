package com.example.techtok.ui

import androidx.compose.runtime.MutableState
import com.example.techtok.Db
import com.example.techtok.UserProfile
import com.example.techtok.sendBroadcast

suspend fun sendSettingsBroadcast(
    profile: UserProfile,
    titleState: MutableState<String>,
    bodyState: MutableState<String>
): Boolean {
    // True once the broadcast is stored; a failure is returned, not thrown.
    return runCatching {
        // A blank or whitespace-only title becomes "TechTok"; the body is sent as typed, even if
        // empty.
        val t = titleState.value.ifBlank { "TechTok" }
        val b = bodyState.value
        Db.sendBroadcast(
            t,
            b,
            profile.id
        )
    }.isSuccess
}
