package com.example.techtok.ui

import androidx.compose.runtime.Composer

// Restart lambda for a settings item composable: re-invokes it with the captured arguments.
class SettingsItemRestart(
    val title: String,
    val onBack: Function0<*>,
    val onValueChange: Function1<*, *>,
    val subtitle: String,
    val icon: Function2<*, *, *>,
    val content: Function4<*, *, *, *, *>,
    val changed: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Casts the runtime's untyped arguments back. Every captured value is passed through
     * unchanged, so the restarted call matches the original one.
     */
    override fun invoke(composer: Any?, changedFlags: Any?): Any? {
        return settingsItemRestartLambda(title, onBack, onValueChange, subtitle, icon, content, changed, defaults, composer as Composer, changedFlags as Int)
    }
}
