/*
 * Binds one profile to a callback, so invoking it passes only that profile's id onward.
 */
package com.example.techtok.ui

import com.example.techtok.UserProfile

internal class OpenProfileAction(
    private val onOpenProfile: (String) -> Unit,
    private val profile: UserProfile
) : () -> Unit {
    override fun invoke() {
        onOpenProfile(profile.id)
    }
}
