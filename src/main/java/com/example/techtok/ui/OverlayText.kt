package com.example.techtok.ui

import java.util.UUID

/** Текст, наложенный поверх фото. */
data class OverlayText(
    val id: String = UUID.randomUUID().toString(),
    val text: String = "Текст",
    val x: Float = 0.5f, val y: Float = 0.5f,
    val size: Float = 0.08f,
    val colorHex: String = "FFFFFF"
)
