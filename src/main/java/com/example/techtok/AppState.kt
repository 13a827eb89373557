/*
 * Process-wide foreground flag; @Volatile makes each write visible to other threads at once.
 */
package com.example.techtok

object AppState {
    @Volatile var foreground: Boolean = false
}
