/*
 * Bans a user through Db.setBan, using whatever text the reason state holds when called.
 */
package com.example.techtok.ui

import androidx.compose.runtime.MutableState
import com.example.techtok.Db
import com.example.techtok.UserProfile
import com.example.techtok.setBan

suspend fun banUser(user: UserProfile, reason: MutableState<String>) {
    Db.setBan(user.id, true, reason.value)
}
