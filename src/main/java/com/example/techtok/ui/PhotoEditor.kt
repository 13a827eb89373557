/*
 * Edits a list of photos with text overlays and renders each photo, with its overlays, into a JPEG
 * file. PhotoEditor changes the caller's MutableList<PostPhoto> in place: each edit builds a new
 * PostPhoto with copy() and writes it back at the selected index. Overlay position is stored as
 * fractions x and y of the frame, and font size as a fraction of frame width, so the preview and
 * the render place text the same way at any resolution. renderPhoto decodes the photo through
 * decode, which downscales it and applies EXIF rotation. It then draws every non-blank overlay
 * centred on its (x, y) point and writes the result into the cache directory.
 */
package com.example.techtok.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.draw.clip
import coil.compose.AsyncImage
import com.example.techtok.AppSettings
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Colour hex strings without a leading '#'. The same string is stored in colorHex, shown by the
 * swatches through AppSettings.hex, and prefixed with '#' by renderPhoto.
 */
private val palette = listOf("FFFFFF", "000000", "FF3B30", "FFD60A", "30D158", "0A84FF", "BF5AF2")

/**
 * Рендер финального JPEG: фото + все текстовые оверлеи как в превью
 * (позиция по центру). Пишет JPEG во временный файл и возвращает File.
 */
suspend fun renderPhoto(ctx: Context, p: PostPhoto): File = withContext(Dispatchers.IO) {
    // If the photo cannot be decoded, error() throws IllegalStateException out of this suspend
    // call, so the caller must handle it.
    val src = decode(ctx, p.uri) ?: error("Не удалось открыть фото")
    // Canvas needs a mutable bitmap, and a bitmap from ImageDecoder is immutable, so drawing
    // happens on an ARGB_8888 copy.
    val bmp = src.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(bmp)
    // Sizes are those of the decoded, possibly downscaled bitmap. Overlays still land in the same
    // place because every overlay value is a fraction of these sizes.
    val W = bmp.width.toFloat()
    val H = bmp.height.toFloat()

    p.texts.forEach { t ->
        if (t.text.isBlank()) return@forEach
        // Same formula as the preview's t.size * wPx. For example, size 0.06 on a 2400 px wide
        // bitmap gives a 144 px font.
        val fontPx = t.size * W // шрифт пропорционален ширине
        val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            textSize = fontPx
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            // parseColor throws on a malformed colorHex, which aborts the whole render.
            color = AndroidColor.parseColor("#" + t.colorHex)
            // Shadow radius is 12% of the font size and its downward offset 4%. At 144 px that is
            // a radius of 17.28 and an offset of 5.76.
            setShadowLayer(fontPx * 0.12f, 0f, fontPx * 0.04f, 0x99000000.toInt())
        }
        // Wrap width is 90% of the bitmap width, matching the preview's widthIn(max = maxWidth *
        // 0.9f).
        val maxW = (W * 0.9f).toInt()
        // The layout is always maxW wide, and each line is centred inside it, so the centre of the
        // block is the centre of the text.
        val layout = StaticLayout.Builder.obtain(t.text, 0, t.text.length, paint, maxW)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .build()
        // save/restore keeps one overlay's translation from carrying over to the next.
        canvas.save()
        // Moves the block so its centre sits at (x*W, y*H). With x = 0.5 and W = 2400, the left
        // edge is 1200 - 1080 = 120.
        canvas.translate(
            t.x * W - maxW / 2f,
            t.y * H - layout.height / 2f
        )
        layout.draw(canvas)
        canvas.restore()
    }

    // The mix directory under the cache is created if absent. The result of mkdirs is not checked.
    val dir = File(ctx.cacheDir, "mix").apply { mkdirs() }
    // A timestamp plus a random UUID keeps names distinct even when two renders happen in the same
    // millisecond.
    val out = File(dir, "photo_${System.currentTimeMillis()}_${UUID.randomUUID()}.jpg")
    FileOutputStream(out).use { fos ->
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos)
    }
    out
}

/** Безопасно читает битмап нужного размера и поправляет EXIF-ориентацию. */
private fun decode(ctx: Context, uri: Uri, maxSide: Int = 2400): Bitmap? {
    // On API 28 and later, ImageDecoder is used. Any exception becomes null with no fallback to
    // BitmapFactory, and the EXIF rotation below is not run on this branch.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return runCatching {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(ctx.contentResolver, uri)) { d, info, _ ->
                val longest = maxOf(info.size.width, info.size.height)
                // Scale factor to bring the longest side down to maxSide. For 4000x3000, f is
                // about 1.667 and the target is 2400x1800. When f is 1 or less, the size is left
                // unchanged.
                val f = longest.toFloat() / maxSide
                if (f > 1f) d.setTargetSize(
                    (info.size.width / f).toInt(),
                    (info.size.height / f).toInt()
                )
                // Requests a software-backed bitmap instead of a hardware one.
                d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }.getOrNull()
    }
    // A bounds-only pass reads the image size without allocating pixels. If the stream cannot be
    // opened, the loop below ends with sample 1.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // Power-of-two subsampling. For a 6000 px side, 6000 and 3000 exceed 2400, so sample becomes 4
    // and the side ends up near 1500. The result can be well under maxSide.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
    // The stream is opened again because the bounds pass consumed the first one. A missing stream
    // or a failed decode returns null.
    val raw = ctx.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return null
    // EXIF is read from a third stream. Any failure, or a missing stream, counts as normal
    // orientation.
    val orientation = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        }
    }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
    // Only the three pure rotations are mapped. Every other orientation value falls to 0 and the
    // bitmap is returned unrotated.
    val degrees = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    if (degrees == 0f) return raw
    val m = Matrix().apply { postRotate(degrees) }
    // Rotating by 90 or 270 swaps width and height in the new bitmap. The true flag enables
    // filtering.
    return Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
}

// ── Редактор фото: текст поверх фото с изменением размера,
//    удалением, сменой цвета, перемещением выбранной фотки вперёд/назад
//    и списком миниатюр кадров ────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PhotoEditor(photos: MutableList<PostPhoto>) {
    // Index into photos, not a photo id, so the reorder buttons must move it along with the photo.
    val selected = remember { mutableIntStateOf(0) }
    // Id of the overlay open in the text editor, or null when none is open.
    val selectedText = remember { mutableStateOf<String?>(null) }
    // Preview aspect ratio. It starts at 0.75 and is replaced from the loaded image's intrinsic
    // size. It is shared across photos, so a newly selected photo uses the previous ratio until
    // its own image loads.
    val ratio = remember { mutableFloatStateOf(0.75f) } // 3:4 по умолчанию
    // An empty list renders nothing.
    if (photos.isEmpty()) return
    // Фото могло быть удалено — держим индекс в пределах списка.
    if (selected.intValue >= photos.size) selected.intValue = photos.lastIndex
    val current = photos[selected.intValue]

    // Every change goes through set or removeAt on the caller's list. Whether that triggers
    // recomposition depends on the kind of list passed in.
    fun update(f: (PostPhoto) -> PostPhoto) {
        photos[selected.intValue] = f(photos[selected.intValue])
    }
    // Replaces the overlay with the matching id in the current photo. An unknown id leaves the
    // texts unchanged.
    fun updateText(id: String, f: (OverlayText) -> OverlayText) =
        update { p -> p.copy(texts = p.texts.map { if (it.id == id) f(it) else it }) }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // ── Превью: реальная пропорция кадра + наложения ───────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(380.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.Black.copy(alpha = 0.30f)),
            contentAlignment = Alignment.Center
        ) {
            // The frame inside the fixed 380 dp box takes the photo's proportions. wPx and hPx are
            // its size in pixels, used to turn fractions into positions.
            BoxWithConstraints(Modifier.aspectRatio(ratio.floatValue)) {
                val density = LocalDensity.current
                val wPx = with(density) { maxWidth.toPx() }
                val hPx = with(density) { maxHeight.toPx() }
                // FillBounds stretches the image to the frame, which already has the image's
                // ratio. For example, 3000x4000 gives a ratio of 0.75.
                AsyncImage(
                    model = current.uri,
                    contentDescription = null,
                    onSuccess = { s ->
                        val sz = s.painter.intrinsicSize
                        if (sz.width > 0 && sz.height > 0) ratio.floatValue = sz.width / sz.height
                    },
                    contentScale = ContentScale.FillBounds,
                    modifier = Modifier.fillMaxSize()
                )
                // key(t.id) ties each overlay's composition state and gesture handler to its id,
                // so they follow the overlay when others are added or removed.
                current.texts.forEach { t ->
                    key(t.id) {
                        val color = AppSettings.hex(t.colorHex)
                        val shadow = Shadow(Color.Black.copy(alpha = 0.6f), blurRadius = 6f)
                        Text(
                            text = t.text,
                            modifier = Modifier
                                .widthIn(max = maxWidth * 0.9f)
                                .offset { IntOffset((t.x * wPx).roundToInt(), (t.y * hPx).roundToInt()) }
                                .graphicsLayer {
                                    // центрируем блок по (x,y) как в рендере
                                    translationX = -size.width / 2f
                                    translationY = -size.height / 2f
                                }
                                .then(
                                    if (selectedText.value == t.id)
                                        Modifier.border(
                                            BorderStroke(1.dp, Color.White.copy(alpha = 0.9f)),
                                            RoundedCornerShape(6.dp)
                                        )
                                    else Modifier
                                )
                                .pointerInput(t.id, wPx, hPx) {
                                    // перетаскивание текста по кадру
                                    detectDragGestures(onDragStart = { selectedText.value = t.id }) { change, drag ->
                                        change.consume()
                                        updateText(t.id) { x -> x.copy(x = x.x + drag.x / wPx, y = x.y + drag.y / hPx) }
                                    }
                                }
                                .clickable { selectedText.value = t.id },
                            color = color,
                            fontSize = with(density) { (t.size * wPx).toSp() },
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyLarge.copy(shadow = shadow)
                        )
                    }
                }
            }
        }

        // ── Панель инструментов ────────────────────────────────────────
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Appends a new overlay with OverlayText defaults and opens it for editing right away.
            FilledTonalButton(onClick = {
                val t = OverlayText()
                update { p -> p.copy(texts = p.texts + t) }
                selectedText.value = t.id
            }) { Text("Добавить текст") }
            Spacer(Modifier.weight(1f))
            OutlinedButton(
                onClick = {
                    if (selected.intValue > 0) {
                        // Swaps with the previous photo and moves the index with it, so the same
                        // photo stays selected. Forward means toward the start of the list.
                        val a = photos[selected.intValue]; photos[selected.intValue] = photos[selected.intValue - 1]; photos[selected.intValue - 1] = a
                        selected.intValue = selected.intValue - 1
                    }
                },
                enabled = selected.intValue > 0,
                contentPadding = PaddingValues(horizontal = 12.dp)
            ) { Text("Переместить фото вперёд") }
            OutlinedButton(
                onClick = {
                    if (selected.intValue < photos.lastIndex) {
                        // Mirror of the previous button: swaps with the next photo and follows it.
                        val a = photos[selected.intValue]; photos[selected.intValue] = photos[selected.intValue + 1]; photos[selected.intValue + 1] = a
                        selected.intValue = selected.intValue + 1
                    }
                },
                enabled = selected.intValue < photos.lastIndex,
                contentPadding = PaddingValues(horizontal = 12.dp)
            ) { Text("Переместить фото назад") }
            OutlinedButton(
                onClick = {
                    photos.removeAt(selected.intValue)
                    selectedText.value = null
                },
                contentPadding = PaddingValues(horizontal = 12.dp)
            ) { Text("Удалить фото из ленты") }
        }

        // ── Редактор выбранного текста: размер, цвет, удалить ─────────
        current.texts.firstOrNull { it.id == selectedText.value }?.let { t ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Input is cut to 120 characters on every change.
                OutlinedTextField(
                    value = t.text,
                    onValueChange = { v -> updateText(t.id) { x -> x.copy(text = v.take(120)) } },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 4
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("A", style = MaterialTheme.typography.labelSmall) // меньше
                    // Size range is 3% to 20% of frame width. On a 1000 px frame that means 30 to
                    // 200 px text.
                    Slider(
                        value = t.size,
                        onValueChange = { v -> updateText(t.id) { x -> x.copy(size = v) } },
                        valueRange = 0.030f..0.200f,
                        modifier = Modifier.weight(1f)
                    )
                    Text("A", style = MaterialTheme.typography.titleLarge) // больше
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The selected colour gets a 3 dp ring. The match is an exact string
                    // comparison, so letter case matters.
                    palette.forEach { hex ->
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(AppSettings.hex(hex))
                                .border(
                                    if (t.colorHex == hex) 3.dp else 1.dp,
                                    Color.White,
                                    CircleShape
                                )
                                .clickable { updateText(t.id) { x -> x.copy(colorHex = hex) } }
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    // Removes the overlay from the current photo and closes the editor, since its
                    // id no longer exists.
                    TextButton(onClick = {
                        update { p -> p.copy(texts = p.texts.filterNot { it.id == t.id }) }
                        selectedText.value = null
                    }) { Text("Удалить текст") }
                }
            }
        }

        // ── Список кадров: тап выбирает фото, порядок задаётся
        //    панелью «назад/вперёд» выше ───────────────────────────────
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Thumbnails are keyed by photo id, so they keep their identity across swaps. The
            // position i drives both selection and the label, and a tap also closes the text
            // editor.
            itemsIndexed(photos, key = { _, p -> p.id }) { i, p ->
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .border(
                            if (i == selected.intValue) 2.dp else 1.dp,
                            if (i == selected.intValue) Color.White else Color.White.copy(alpha = 0.25f),
                            RoundedCornerShape(8.dp)
                        )
                        .clickable { selected.intValue = i; selectedText.value = null }
                ) {
                    AsyncImage(
                        model = p.uri,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    // Shows the 1-based position in the list.
                    Text(
                        "${i + 1}",
                        modifier = Modifier
                            .padding(2.dp)
                            .clip(RoundedCornerShape(99.dp))
                            .background(Color.Black.copy(alpha = 0.5f))
                            .padding(horizontal = 4.dp),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
