/*
 * Only records which profile is being banned in the shared banning state. No database call happens
 * here.
 */
package com.example.techtok.ui

import androidx.compose.runtime.MutableState
import com.example.techtok.UserProfile

internal class StartBanAction(
    private val profile: UserProfile,
    private val banning: MutableState<UserProfile?>
) : () -> Unit {
    override fun invoke() {
        banning.value = profile
    }
}
