/*
 * Shared Compose pieces for the app's screens: a full-screen post viewer with its save and send
 * dialogs, a three-column post grid, avatars, a framed screen with a top bar, and colored chip
 * badges. Opening a post in VideoViewer records the view through Interests and Db, loads the
 * user's like, save and repost state, and sends every write through a local act helper that turns
 * a failure into a note in the bottom panel. The dialog string decides which AlertDialog is drawn
 * after the viewer box, and closing either one resets it to empty. All badges render through
 * SmallChip, and the avatar helpers all end in AvatarCircle.
 */
package com.example.techtok.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.example.techtok.Chat
import com.example.techtok.Db
import com.example.techtok.Interests
import com.example.techtok.MediaType
import com.example.techtok.SaveCollection
import com.example.techtok.UserProfile
import com.example.techtok.Video
import com.example.techtok.VideoStatus
import com.example.techtok.collections
import com.example.techtok.createCollection
import com.example.techtok.isReposted
import com.example.techtok.isSaved
import com.example.techtok.profiles
import com.example.techtok.recordHistory
import com.example.techtok.registerView
import com.example.techtok.repost
import com.example.techtok.saveVideo
import com.example.techtok.sendMessage
import com.example.techtok.unrepost
import com.example.techtok.unsaveVideo
import com.example.techtok.video
import kotlinx.coroutines.launch

/** Full-screen post: media, caption, author and the like/save/repost/send actions. */
@Composable
fun VideoViewer(v: Video, me: UserProfile, chats: List<Chat>, onOpenProfile: (String) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // These four are keyed by v.id, so when the viewer is given another post they restart from
    // false and its likeCount until the effect below loads the stored values; dialog and note are
    // not keyed and survive the change.
    var liked by remember(v.id) { mutableStateOf(false) }
    var likes by remember(v.id) { mutableIntStateOf(v.likeCount) }
    var saved by remember(v.id) { mutableStateOf(false) }
    var reposted by remember(v.id) { mutableStateOf(false) }
    var dialog by remember { mutableStateOf("") } // "", "save" or "send"
    var note by remember { mutableStateOf<String?>(null) }
    // Runs once per post id: interest and history writes first, then the reads. A call that throws
    // ends the block, so the steps after it do not run and the flags keep their defaults.
    LaunchedEffect(v.id) {
        Interests.markSeen(v.id); Interests.record(v, 1.0)
        Db.registerView(v.id, me.id); Db.recordHistory(me.id, v.id)
        liked = Db.isLiked(v.id, me.id); saved = Db.isSaved(me.id, v.id); reposted = Db.isReposted(me.id, v.id)
        // The like count is replaced only when Db.video finds the post; otherwise the count passed
        // in stays.
        Db.video(v.id)?.let { likes = it.likeCount }
    }
    // While the viewer is composed, back closes it instead of reaching the caller's own back
    // handling.
    BackHandler(onBack = onClose)
    // Runs a write and shows its failure in the bottom panel.
    fun act(block: suspend () -> Unit) = scope.launch {
        note = try { block(); null } catch (e: Exception) { e.localizedMessage ?: "Ошибка" }
    }
    // The empty pointerInput swallows touches so the caller's layout underneath stays inert.
    Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) {}) {
        // Icons and text default to white because the background is black.
        CompositionLocalProvider(LocalContentColor provides Color.White) {
            if (v.mediaType == MediaType.VIDEO) VideoPlayer(v.mediaURL, Modifier.fillMaxSize())
            else {
                val urls = v.allPhotoURLs
                // The page count comes from the photo list, so a post with no URLs gives a pager
                // with no pages.
                val pager = rememberPagerState { urls.size }
                HorizontalPager(pager, Modifier.fillMaxSize()) { i ->
                    AsyncImage(urls[i], null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
                // currentPage starts at zero, so the third of five photos reads "3/5"; a single
                // photo shows no counter.
                if (urls.size > 1) Text("${pager.currentPage + 1}/${urls.size}",
                    Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp).glass().padding(horizontal = 10.dp, vertical = 4.dp))
            }
            IconButton(onClose, Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp).glass(CircleShape)) {
                Icon(Icons.Default.Close, "Закрыть")
            }
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp).glass().padding(12.dp)) {
                AuthorRow(v, onOpenProfile)
                if (v.displayCaption.isNotEmpty()) Text(v.displayCaption, Modifier.padding(vertical = 6.dp), maxLines = 6, overflow = TextOverflow.Ellipsis)
                // Holds the failure of the last act call until another action succeeds.
                note?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceAround) {
                    Action(if (liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder, "Нравится", "$likes",
                        if (liked) Color(0xFFFF3B5C) else Color.White) {
                        // The local state changes only after setLike returns, and the count moves
                        // by one without a reread: with 10 likes, a like writes true, sets liked
                        // and shows 11, and records an interest weight of 2.0; unliking shows 10
                        // again and records nothing.
                        act { val to = !liked; Db.setLike(v.id, me.id, to); liked = to; likes += if (to) 1 else -1; if (to) Interests.record(v, 2.0) }
                    }
                    // Unsaving writes at once, but saving needs a choice of collection, so it
                    // opens the save dialog instead.
                    Action(if (saved) Icons.Default.Bookmark else Icons.Default.BookmarkBorder, "Сохранить", if (saved) "Сохранено" else "Сохранить") {
                        if (saved) act { Db.unsaveVideo(me.id, v.id); saved = false } else dialog = "save"
                    }
                    Action(Icons.Default.Repeat, "Репост", if (reposted) "Репостнуто" else "Репост",
                        if (reposted) MaterialTheme.colorScheme.primary else Color.White) {
                        // The flag flips only after the repost or unrepost call returns; the
                        // repost goes out with an empty string as its third argument.
                        act { if (reposted) Db.unrepost(me.id, v.id) else Db.repost(me.id, v.id, ""); reposted = !reposted }
                    }
                    // Send writes nothing here; it opens the chat picker below.
                    Action(Icons.AutoMirrored.Filled.Send, "Отправить", "Отправить") { dialog = "send" }
                }
            }
        }
    }
    // State remembered inside this branch is dropped when the dialog closes, so the typed name is
    // cleared and the collections load again on the next open.
    if (dialog == "save") {
        var cols by remember { mutableStateOf<List<SaveCollection>>(emptyList()) }
        var name by remember { mutableStateOf("") }
        // Until the load finishes, the list shows only the no-collection and create options.
        LaunchedEffect(Unit) { cols = Db.collections(me.id) }
        // The dialog closes first, then the collection id is resolved inside act: null for no
        // collection, an existing id, or a new collection's id. A failed create or save shows in
        // the note, and saved becomes true only when both steps return.
        fun save(id: suspend () -> String?) { dialog = ""; act { Db.saveVideo(me.id, v.id, id()); saved = true } }
        // The confirm slot only cancels; choosing a target happens through the buttons in the
        // list.
        AlertDialog(
            onDismissRequest = { dialog = "" },
            confirmButton = { TextButton({ dialog = "" }) { Text("Отмена") } },
            title = { Text("Сохранить в подборку") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    TextButton({ save { null } }) { Text("Без подборки") }
                    cols.forEach { c -> TextButton({ save { c.id } }) { Text(c.name) } }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(name, { name = it }, Modifier.weight(1f), singleLine = true,
                            placeholder = { Text("Новая подборка") })
                        // Enabled only for a non-blank name; the name goes to createCollection as
                        // typed, without trimming.
                        TextButton({ save { Db.createCollection(me.id, name) } }, enabled = name.isNotBlank()) { Text("Создать") }
                    }
                }
            }
        )
    }
    if (dialog == "send") {
        // Only chats whose status is "accepted" can receive the post.
        val accepted = chats.filter { it.status == "accepted" }
        var handles by remember { mutableStateOf<Map<String, UserProfile>>(emptyMap()) }
        var result by remember { mutableStateOf<String?>(null) }
        // Effect keys are compared by equality, so a recomposition that rebuilds an equal filtered
        // list does not reload the profiles.
        LaunchedEffect(accepted) { handles = Db.profiles(accepted.map { it.other(me.id) }) }
        AlertDialog(
            onDismissRequest = { dialog = "" },
            confirmButton = { TextButton({ dialog = "" }) { Text("Закрыть") } },
            title = { Text("Отправить в чат") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (accepted.isEmpty()) Text("Нет чатов")
                    accepted.forEach { c ->
                        val o = c.other(me.id)
                        TextButton({
                            // The dialog stays open after a send, so the post can go to several
                            // chats one after another; result shows only the latest outcome.
                            scope.launch {
                                // The message has empty text and carries the post through videoId.
                                result = try { Db.sendMessage(me, o, c, "", videoId = v.id); "Отправлено" }
                                catch (e: Exception) { e.localizedMessage ?: "Ошибка" }
                            }
                        }) { Text(handles[o]?.let { "@${it.username}" } ?: "…") }
                    }
                    result?.let { Text(it, Modifier.padding(top = 8.dp)) }
                }
            }
        )
    }
}

/** One viewer action: an icon button described by [label], with a small caption under it. */
@Composable
private fun Action(icon: ImageVector, label: String, caption: String, tint: Color = Color.White, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(onClick) { Icon(icon, label, tint = tint) }
        Text(caption, fontSize = 12.sp)
    }
}

/** Looping ExoPlayer in a PlayerView; the player is released when it leaves composition. */
@Composable
private fun VideoPlayer(url: String, modifier: Modifier) {
    val ctx = LocalContext.current
    // The player is built once per URL, loops the single item and starts playing as soon as it is
    // prepared.
    val player = remember(url) {
        ExoPlayer.Builder(ctx).build().apply {
            setMediaItem(MediaItem.fromUri(url)); repeatMode = Player.REPEAT_MODE_ONE
            playWhenReady = true; prepare()
        }
    }
    // Keyed by the player, so a new URL runs the old player's cleanup before the new one takes
    // over.
    DisposableEffect(player) { ExoPlayerDisposable(player) }
    // useController = false hides the playback controls, so taps have nothing to control.
    AndroidView({ PlayerView(it).apply { this.player = player; useController = false } }, modifier)
}

/** Three-column grid of post tiles; each tile is tagged "video_<id>". */
@Composable
fun VideoGrid(videos: List<Video>, modifier: Modifier = Modifier, onOpen: (Video) -> Unit) {
    // Each tile has a 0.75 aspect ratio, three wide by four tall; a video tile shows a play icon
    // on a dark box instead of a frame.
    LazyVerticalGrid(GridCells.Fixed(3), modifier) {
        items(videos) { v ->
            Box(Modifier.padding(1.dp).aspectRatio(0.75f).background(Color(0xFF1E1E1E))
                .testTag("video_${v.id}").clickable { onOpen(v) }, Alignment.Center) {
                // first() throws on an empty list, so every photo post in the grid needs at least
                // one URL.
                if (v.mediaType == MediaType.VIDEO) Icon(Icons.Default.PlayArrow, null, tint = Color.White)
                else AsyncImage(v.allPhotoURLs.first(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
    }
}

/**
 * Background palette for avatars that fall back to an initial.
 */
private val avatarColors = listOf(Neon1, Neon2, Color(0xFFE91E63), Color(0xFF43A047), Color(0xFFFB8C00))

/** Round avatar: the picture at [url], or the first letter of [name] on a colored circle. */
@Composable
fun AvatarCircle(name: String, url: String?, size: Dp, onClick: (() -> Unit)? = null) {
    // floorMod keeps the index between 0 and 4 even for negative hashes (a hash of -7 gives 3),
    // and the same name always gets the same color.
    val m = Modifier.size(size).clip(CircleShape).background(avatarColors[Math.floorMod(name.hashCode(), avatarColors.size)])
    Box(if (onClick != null) m.clickable(onClick = onClick) else m, Alignment.Center) {
        // A null or empty URL falls back to the initial; the font is 42% of the diameter, so a 40
        // dp circle uses 16.8 sp, and an empty name leaves just the colored circle.
        if (!url.isNullOrEmpty()) AsyncImage(url, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.42f).sp)
    }
}

/**
 * Takes its size as a plain Int in dp.
 */
@Composable
fun Avatar(p: UserProfile, size: Int) = AvatarCircle(p.displayName, p.avatarURL, size.dp)

/** Avatar sized by [modifier]. */
@Composable
fun AvatarImage(url: String?, modifier: Modifier) = BoxWithConstraints(modifier) { AvatarCircle("", url, minOf(maxWidth, maxHeight)) }

/** Opaque themed screen with a glass top bar (back, title, optional action) over a column. */
@Composable
fun ScreenFrame(title: String, onBack: () -> Unit, action: (@Composable () -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // Back runs onBack for as long as the frame is composed.
    BackHandler(onBack = onBack)
    // The empty pointerInput keeps touches from reaching the screen underneath, as in the viewer.
    Box(Modifier.fillMaxSize().pointerInput(Unit) {}) {
        ThemedBackground {
            Column(Modifier.fillMaxSize()) {
                // Padding before glass() insets the glass bar from the edges; end padding after it
                // keeps the action clear of the bar's edge.
                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp).glass().padding(end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
                    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Without an action, the title takes the rest of the row.
                    action?.invoke()
                }
                // Content is not scrolled here; a screen that scrolls adds its own scroll.
                content()
            }
        }
    }
}

/** Small rounded label on [color]; the text turns dark on light colors. */
@Composable
fun SmallChip(text: String, color: Color) = Text(text,
    Modifier.clip(RoundedCornerShape(8.dp)).background(color).padding(horizontal = 8.dp, vertical = 3.dp),
    color = if (color.luminance() > 0.5f) Color.Black else Color.White, fontSize = 12.sp)

/**
 * Shared by ScoreBadge and StatusBadge: a score up to 39 gets the same green as APPROVED, 40 to 69
 * the amber of PENDING, and 70 or more the red of REJECTED.
 */
private val Green = Color(0xFF2E7D32)
private val Amber = Color(0xFFF9A825)
private val Red = Color(0xFFC62828)

/** Moderation risk, e.g. "Риск 73": green below 40, amber below 70, red above. */
@Composable
fun ScoreBadge(score: Int) = SmallChip("Риск $score", if (score < 40) Green else if (score < 70) Amber else Red)

/**
 * The when has no else branch, so it has to cover every VideoStatus value.
 */
@Composable
fun StatusBadge(status: VideoStatus) = SmallChip(status.title, when (status) {
    VideoStatus.PENDING -> Amber
    VideoStatus.APPROVED -> Green
    VideoStatus.REJECTED -> Red
})

/**
 * Off badges are translucent gray; SmallChip picks the text color from the background's luminance.
 */
@Composable
fun RoleBadge(label: String, on: Boolean) = SmallChip(label, if (on) MaterialTheme.colorScheme.primary else Color.Gray.copy(alpha = 0.35f))

/** Author avatar and handle; a tap opens the author's profile. */
@Composable
fun AuthorRow(v: Video, onOpenProfile: (String) -> Unit?) {
    // The whole row is the tap target and passes authorId, not the name.
    Row(Modifier.clickable { onOpenProfile(v.authorId) }.padding(vertical = 4.dp),
        Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        // No URL is passed, so the author always shows as an initial on a colored circle.
        AvatarCircle(v.authorName, null, 32.dp)
        Text("@${v.authorName}", fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Scaled to fit without cropping, and with no content description.
 */
@Composable
fun StickerImage(url: String, modifier: Modifier = Modifier) = AsyncImage(url, null, modifier, contentScale = ContentScale.Fit)
