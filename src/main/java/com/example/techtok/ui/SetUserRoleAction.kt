/*
 * Sets one user's role to USER. As a suspend function type it must be invoked from a coroutine,
 * and it takes no UI state.
 */
package com.example.techtok.ui

import com.example.techtok.Db
import com.example.techtok.Role
import com.example.techtok.UserProfile
import com.example.techtok.setRole

internal class SetUserRoleAction(
    private val profile: UserProfile
) : suspend () -> Unit {
    override suspend fun invoke() {
        Db.setRole(profile.id, Role.USER)
    }
}
