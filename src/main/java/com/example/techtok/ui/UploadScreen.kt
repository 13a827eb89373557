/*
 * Builds the upload tab and publishes a post from it. The composable keeps the whole form in
 * remembered state: the picked photos or video, the caption, the chosen sound, the busy flag, the
 * progress text and the result message. The pickers and the sound panel fill that state, and the
 * publish button hands all of it to a coroutine. `uploadScreenPublish` takes the same state
 * objects and works in a fixed order. It uploads each media file first, then creates one pending
 * post that points at them. After that it updates the sound records and clears the form only on
 * success, while `busy` blocks the buttons for the whole run.
 */
package com.example.techtok.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.techtok.AppSettings
import com.example.techtok.Db
import com.example.techtok.MediaType
import com.example.techtok.Sound
import com.example.techtok.Supa
import com.example.techtok.UserProfile
import com.example.techtok.Video
import com.example.techtok.VideoStatus
import com.example.techtok.bumpSound
import com.example.techtok.createSound
import com.example.techtok.createVideo
import com.example.techtok.sounds
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.launch

/** Вкладка загрузки: фото с редактором или одно видео, подпись-черновик, звук, публикация. */
@Composable
fun UploadScreen(me: UserProfile) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val photos = remember { mutableStateListOf<PostPhoto>() }
    val videoUri = remember { mutableStateOf<Uri?>(null) }
    // The caption starts from the saved draft, and every edit is written back at once, so text
    // typed before leaving the tab is still there on return.
    val caption = remember { mutableStateOf(AppSettings.getDraftCaption()) }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val sound = remember { mutableStateOf<Sound?>(null) }
    val progress = remember { mutableStateOf("") }
    val shareOriginal = remember { mutableStateOf(false) }
    val soundList = remember { mutableStateOf<List<Sound>>(emptyList()) }
    val soundTitle = remember { mutableStateOf("") }
    val picking = remember { mutableStateOf(false) }

    // Photos and a video exclude each other: picking one clears the other.
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) { videoUri.value = null; photos.clear(); photos.addAll(uris.map { PostPhoto(it) }) }
    }
    // `GetContent` returns null when the user backs out of the picker, so the current selection is
    // kept in that case.
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { photos.clear(); videoUri.value = uri }
    }
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { soundPickerUpload(ctx, uri, me, busy, message, soundTitle, soundList) }
    }
    // The effect is keyed on `picking`, so the sound list is fetched again each time the panel
    // opens. Closing the panel does not clear the list.
    LaunchedEffect(picking.value) { if (picking.value) soundList.value = Db.sounds() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ pickPhotos.launch("image/*") }, enabled = !busy.value) { Text("Фото") }
            OutlinedButton({ pickVideo.launch("video/*") }, enabled = !busy.value) { Text("Видео") }
        }
        if (photos.isNotEmpty()) PhotoEditor(photos)
        videoUri.value?.let { Text("Видео выбрано: ${it.lastPathSegment}", Modifier.glass().padding(12.dp)) }
        OutlinedTextField(
            caption.value, { caption.value = it; AppSettings.setDraftCaption(it) },
            Modifier.fillMaxWidth(), label = { Text("Подпись") }
        )
        Column(Modifier.fillMaxWidth().glass().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The button toggles the sound panel. Its label names the chosen sound, or reads just
            // "Звук" when none is set.
            TextButton({ picking.value = !picking.value }) { Text(sound.value?.let { "Звук: ${it.title}" } ?: "Звук") }
            if (picking.value) {
                // Choosing "Без звука" or any listed sound also closes the panel.
                Text("Без звука", Modifier.fillMaxWidth().clickable { sound.value = null; picking.value = false })
                soundList.value.forEach { s ->
                    Text("${s.title} · ${s.useCount}", Modifier.fillMaxWidth().clickable { sound.value = s; picking.value = false })
                }
                OutlinedTextField(soundTitle.value, { soundTitle.value = it }, Modifier.fillMaxWidth(), label = { Text("Название звука") })
                OutlinedButton({ pickAudio.launch("audio/*") }, enabled = !busy.value) { Text("Загрузить звук") }
            }
            // The original-sound switch only appears for a video, because only a video upload can
            // become a sound.
            if (videoUri.value != null) Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Поделиться оригинальным звуком", Modifier.weight(1f))
                Switch(shareOriginal.value, { shareOriginal.value = it })
            }
        }
        // Each tap starts a new coroutine with every piece of form state. Disabling the button
        // while `busy` is true keeps a second publish from overlapping the first.
        Button(
            { scope.launch { uploadScreenPublishStep(photos, ctx, me, caption, message, videoUri, busy, sound, progress, shareOriginal) } },
            Modifier.fillMaxWidth(), enabled = !busy.value
        ) { Text("Опубликовать") }
        if (progress.value.isNotEmpty()) Text(progress.value)
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    }
}

/** Рендерит и загружает фото (или видео), создаёт пост на проверку и очищает форму. */
internal suspend fun uploadScreenPublish(
    photos: SnapshotStateList<PostPhoto>,
    ctx: Context,
    me: UserProfile,
    caption: MutableState<String>,
    message: MutableState<String?>,
    videoUri: MutableState<Uri?>,
    busy: MutableState<Boolean>,
    sound: MutableState<Sound?>,
    progress: MutableState<String>,
    shareOriginal: MutableState<Boolean>,
) {
    val video = videoUri.value
    // With neither photos nor a video there is nothing to upload, so the function sets a hint and
    // returns before `busy` is touched.
    if (photos.isEmpty() && video == null) { message.value = "Выбери фото или видео"; return }
    busy.value = true; message.value = null
    try {
        // One random id names both the post and its storage folder, so every file of one post
        // shares a prefix.
        val id = UUID.randomUUID().toString()
        val urls = mutableListOf<String>()
        val paths = mutableListOf<String>()
        // The loop iterates a copy of the list. Each photo is rendered to a file, uploaded and
        // deleted locally. For three photos the progress reads "Фото 1/3" to "Фото 3/3" and the
        // paths end in /0.jpg, /1.jpg and /2.jpg.
        if (photos.isNotEmpty()) photos.toList().forEachIndexed { i, p ->
            progress.value = "Фото ${i + 1}/${photos.size}"
            val file = renderPhoto(ctx, p)
            val path = "videos/${me.id}/$id/$i.jpg"
            urls += Supa.upload(ctx, Uri.fromFile(file), path, "image/jpeg"); paths += path
            file.delete()
        } else {
            progress.value = "Видео"
            val path = "videos/${me.id}/$id.mp4"
            // This branch runs only when `photos` is empty, and the early return guarantees
            // `video` is set here. The MIME type comes from the content resolver, or "video/mp4"
            // when it reports none.
            urls += Supa.upload(ctx, video!!, path, ctx.contentResolver.getType(video) ?: "video/mp4"); paths += path
        }
        val text = caption.value
        val s = sound.value
        // Tags are parsed as updateVideoTags parses them.
        val tags = hashtags(text)
        val isPhoto = photos.isNotEmpty()
        // The first URL and path become the post's main media. Photo posts also store the full
        // lists. The post starts PENDING with both counters at 0.
        Db.createVideo(Video(
            id, me.id, me.username, text, tags, urls[0], paths[0],
            if (isPhoto) MediaType.PHOTO else MediaType.VIDEO, VideoStatus.PENDING, 0, 0, Date(),
            photoURLs = if (isPhoto) urls else emptyList(), photoPaths = if (isPhoto) paths else emptyList(),
            authorPrivate = me.isPrivate, soundId = s?.id ?: "", soundTitle = s?.title ?: "",
        ))
        // This only runs when a sound was attached to the post.
        s?.let { Db.bumpSound(it.id) }
        // For a video with the switch on, a second record reuses the uploaded video's URL and path
        // as a new sound. It starts with count 1 and carries the author's handle in its title.
        if (!isPhoto && shareOriginal.value) Db.createSound(
            Sound(UUID.randomUUID().toString(), "Оригинальный звук - @${me.username}", me.id, me.username, urls[0], paths[0], 1, true, Date())
        )
        message.value = "Отправлено на проверку"
        // The form and the saved draft are reset only after every step has succeeded. If a call
        // throws, the selection and caption stay in place for another try.
        photos.clear(); videoUri.value = null; caption.value = ""; sound.value = null
        AppSettings.setDraftCaption("")
    } catch (e: Exception) {
        // A failure in any upload or write lands here and shows the exception's localized message.
        message.value = e.localizedMessage
    }
    // This runs after both success and a caught exception, so the buttons come back and the
    // progress line disappears either way.
    busy.value = false; progress.value = ""
}
