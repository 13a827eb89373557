/*
 * Profile tabs, each pairing a constant with its displayed Russian title.
 */
package com.example.techtok.ui

internal enum class ProfTab(val title: String) { POSTS("Посты"), LIKES("Лайки"), SAVED("Сохранённое"), REPOSTS("Репосты") }
