/*
 * Provides a Compose modifier that gives any element a translucent glass look, or a plain
 * background when the liquidGlass setting is off, plus a composable that reports that setting. The
 * glass path clips to the shape, fills it with a faint white linear gradient, draws a radial
 * highlight from the top-left corner, then outlines the shape with a gradient border.
 */
package com.example.techtok.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

import com.example.techtok.AppSettings

/**
 * Универсальный модификатор «жидкое стекло».
 * При выключенной настройке liquidGlass — обычный фон fallback.
 */
fun Modifier.glass(shape: Shape = RoundedCornerShape(20.dp), plain: Color = Color.Black.copy(alpha = 0.35f)): Modifier =
    composed {
        // The setting is read each time the modifier is composed; when it is false, only the plain
        // color fills the shape, with no clip or border.
        if (!AppSettings.liquidGlass) return@composed this.background(plain, shape)
        // remember keeps one lambda instance across recompositions, while the radius is computed
        // at draw time from the current size, so a 200×100 element gets a 180 px glow centered on
        // its top-left corner.
        val shine = remember {
            { drawScope: DrawScope ->
                drawScope.drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(Color.White.copy(alpha = 0.28f), Color.Transparent),
                        center = Offset(0f, 0f),
                        radius = drawScope.size.maxDimension * 0.9f
                    )
                )
            }
        }
        // Clipping first keeps the gradient fill and highlight inside the shape, and the 1 dp
        // border follows that same shape.
        this.clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(
                        Color.White.copy(alpha = 0.26f),
                        Color.White.copy(alpha = 0.07f),
                        Color.White.copy(alpha = 0.15f)
                    )
                )
            )
            .drawBehind(shine)
            .border(
                1.dp,
                Brush.linearGradient(
                    listOf(
                        Color.White.copy(alpha = 0.8f),
                        Color.White.copy(alpha = 0.08f),
                        Color.White.copy(alpha = 0.4f)
                    )
                ),
                shape
            )
    }

/** Можно ли использовать стеклянный фон. */
@Composable
fun glassEnabled(): Boolean = AppSettings.liquidGlass
