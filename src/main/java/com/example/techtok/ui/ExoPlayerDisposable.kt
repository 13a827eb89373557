package com.example.techtok.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Wrapper class to fulfill the DisposableEffectResult interface for ExoPlayer.
 *
 * When the effect is disposed, the player is released.
 */
class ExoPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        // A released player cannot be reused; create a new one afterwards.
        player.release()
    }
}
