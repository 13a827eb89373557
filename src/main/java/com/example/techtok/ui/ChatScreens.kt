/*
 * Provides the chat list and a single conversation, both built on Db reads and writes. ChatScreen
 * follows one chat's messages through a listener flow keyed by the chat id. It routes every write
 * through act, which shows a failure under the messages, and shares the menu and reply states with
 * MessageMenuContent. A bottom sheet lists the sticker catalogue and favourites, sends a sticker
 * on tap and toggles a favourite on long press. An opened shared video is shown on top in
 * VideoViewer.
 */
package com.example.techtok.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.techtok.AppSettings
import com.example.techtok.Chat
import com.example.techtok.ChatMessage
import com.example.techtok.Db
import com.example.techtok.Sticker
import com.example.techtok.UserProfile
import com.example.techtok.Video
import com.example.techtok.addFavorite
import com.example.techtok.allStickers
import com.example.techtok.chat
import com.example.techtok.chatId
import com.example.techtok.favorites
import com.example.techtok.listenMessages
import com.example.techtok.markRead
import com.example.techtok.profiles
import com.example.techtok.react
import com.example.techtok.removeFavorite
import com.example.techtok.requestDeleteChat
import com.example.techtok.respondChat
import com.example.techtok.sendMessage
import com.example.techtok.video
import kotlinx.coroutines.launch

/** Quick reactions offered in the message menu. */
val reactions = listOf("❤️", "😂", "👍", "😮", "😢", "🔥")

/** Removes my reaction when it is [e] (the one I had is [mine]), else sets [e]. */
suspend fun toggleReactionAction(chatId: String, m: ChatMessage, me: UserProfile, mine: String?, e: String) =
    Db.react(chatId, m.id, me.id, if (mine == e) null else e)

/** Reloads the sticker catalogue and my favourites. */
suspend fun reload(me: UserProfile, all: MutableState<List<Sticker>>, favs: MutableState<List<Sticker>>) {
    // Only the catalogue load is guarded. An error from favorites reaches the caller, which for a
    // long press is act.
    all.value = runCatching { Db.allStickers() }.getOrDefault(emptyList())
    favs.value = Db.favorites(me.id)
}

/** My chats: the other user's handle, the last message, my unread count; a tap opens the chat. */
@Composable
fun ChatsScreen(me: UserProfile, chats: List<Chat>, onOpenChat: (String) -> Unit) {
    var users by remember { mutableStateOf<Map<String, UserProfile>>(emptyMap()) }
    // Keyed by the list of chat ids, so profiles are fetched again when chats appear, vanish or
    // reorder, but not on each new message.
    LaunchedEffect(chats.map { it.id }) { users = Db.profiles(chats.map { it.other(me.id) }) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Text("Чаты", Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
        if (chats.isEmpty()) Text("Сообщений пока нет", Modifier.fillMaxWidth().padding(32.dp))
        LazyColumn {
            items(chats.size, key = ChatsScreenItemsDefaultKey({ (it as Chat).id }, chats)::invoke,
                contentType = ChatsScreenItemsDefaultContentType(ChatsScreenItemsDefaultNullKey, chats)) { i ->
                val c = chats[i]
                // o keys the users map and is what a tap passes to onOpenChat.
                val o = c.other(me.id)
                val u = users[o]
                ListItem(
                    headlineContent = { Text("@" + (u?.username ?: "…")) },
                    supportingContent = { Text((if (c.status == "pending") "ожидает · " else "") + c.lastMessage, maxLines = 1) },
                    leadingContent = { AvatarCircle(u?.displayName ?: "", u?.avatarURL, 44.dp) },
                    trailingContent = { if (c.unread(me.id) > 0) Badge { Text("${c.unread(me.id)}") } },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp).glass().clickable { onOpenChat(o) }
                )
            }
        }
    }
}

/** One conversation with [other]: messages, the message menu, stickers, accept, delete and mute. */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(me: UserProfile, other: String, chats: List<Chat>, onBack: () -> Unit, onOpenProfile: (String) -> Unit) {
    // chat stays null until the chat exists in the list passed in.
    val id = chatId(me.id, other)
    val chat = chats.firstOrNull { it.id == id }
    // remember(id) keeps one listener per chat id. The list starts empty until the first emission.
    val messages by remember(id) { Db.listenMessages(id) }.collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Stays null until the profile loads, so handle and the title give an empty name meanwhile.
    var them by remember { mutableStateOf<UserProfile?>(null) }
    val menuFor = remember { mutableStateOf<ChatMessage?>(null) }
    val replyTo = remember { mutableStateOf<ChatMessage?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    var text by remember { mutableStateOf("") }
    var open by remember { mutableStateOf<Video?>(null) }
    var picker by remember { mutableStateOf(false) }
    val list = rememberLazyListState()
    // A failed load leaves them null.
    LaunchedEffect(other) { them = runCatching { Db.profile(other) }.getOrNull() }
    // Runs again when the message count or my unread count changes. It marks the chat read only
    // while unread is above zero, then jumps to the newest message.
    LaunchedEffect(messages.size, chat?.unread(me.id)) {
        if ((chat?.unread(me.id) ?: 0) > 0) Db.markRead(id, me.id)
        if (messages.isNotEmpty()) list.scrollToItem(messages.lastIndex)
    }
    // Any id other than mine resolves to the other user's username.
    fun handle(uid: String) = if (uid == me.id) me.username else them?.username ?: ""
    // Runs a write and shows its failure under the messages.
    fun act(block: suspend () -> Unit) = scope.launch {
        // Each write clears the previous error first.
        error.value = null
        try { block() } catch (e: Exception) { error.value = e.localizedMessage ?: "Ошибка" }
    }
    // The list may not hold a just-created chat yet: read it so a second message does not recreate it.
    fun send(t: String, s: Sticker? = null) = act {
        val r = replyTo.value
        Db.sendMessage(me, other, chat ?: Db.chat(id), t, sticker = s, replyTo = r, replyToSender = r?.let { handle(it.senderId) } ?: "")
        // These resets run only after sendMessage returns. On failure the exception skips them, so
        // the typed text and the reply survive.
        replyTo.value = null
        // A sticker send leaves the typed text alone.
        if (s == null) text = ""
    }
    Box(Modifier.fillMaxSize()) {
        ScreenFrame("@" + (them?.username ?: ""), onBack, action = {
            val muted = other in AppSettings.muted
            IconButton({ AppSettings.toggleMuted(other) }) {
                Icon(if (muted) Icons.Default.NotificationsOff else Icons.Default.Notifications, if (muted) "Включить звук" else "Без звука")
            }
        }) {
            // The accept and delete row needs an existing chat.
            if (chat != null) Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                if (chat.status == "pending") {
                    // Only the side that did not start the chat can accept or decline it.
                    if (me.id != chat.initiatorId) {
                        Button({ act { Db.respondChat(id, true) } }) { Text("Принять") }
                        OutlinedButton({ act { Db.respondChat(id, false) } }) { Text("Отклонить") }
                    } else Text("Ожидает ответа")
                }
                Box(Modifier.weight(1f))
                // Both sides must agree: a request, then the other's confirmation wipes the chat.
                val wipe = chat.deleteRequestedBy.isNotEmpty() && chat.deleteRequestedBy != me.id
                // wipe is read before the write. When the other side asked first, my press
                // confirms and the screen closes, but only if the write did not throw.
                TextButton({ act { Db.requestDeleteChat(id, me.id, chat); if (wipe) onBack() } }) {
                    Text(when (chat.deleteRequestedBy) { "" -> "Удалить чат"; me.id -> "Отменить удаление"; else -> "Подтвердить удаление" })
                }
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), list) {
                // Keying by message id keeps each row's menu state attached to the right message
                // as new messages arrive.
                items(messages, key = { it.id }) { m ->
                    val mine = m.senderId == me.id
                    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp),
                        horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                        Box {
                            // My bubbles are aligned to the end with the primary tint, other
                            // users' bubbles to the start on dark glass, each at most 280dp wide.
                            Column(Modifier.widthIn(max = 280.dp)
                                .glass(RoundedCornerShape(16.dp), if (mine) MaterialTheme.colorScheme.primary.copy(alpha = 0.6f) else Color.Black.copy(alpha = 0.35f))
                                .combinedClickable(onClick = {}, onLongClick = { menuFor.value = m }).padding(10.dp)) {
                                if (m.replyToId.isNotEmpty()) Text("↪ @${m.replyToSender}: ${m.replyToText}", style = MaterialTheme.typography.labelSmall, maxLines = 2)
                                m.stickerURL?.let { StickerImage(it, Modifier.size(120.dp).semantics { contentDescription = "Стикер" }) }
                                if (m.videoId.isNotEmpty()) Text("▶ Видео", Modifier.padding(vertical = 4.dp).glass().clickable {
                                    // A video that no longer loads shows an error instead of
                                    // opening.
                                    scope.launch { Db.video(m.videoId)?.let { open = it } ?: run { error.value = "Видео недоступно" } }
                                }.padding(horizontal = 14.dp, vertical = 10.dp))
                                if (m.text.isNotEmpty()) Text(m.text)
                                if (m.pending) Text("отправка…", style = MaterialTheme.typography.labelSmall)
                            }
                            // Only the row whose id matches menuFor shows its menu, so one menu is
                            // open at a time.
                            DropdownMenu(menuFor.value?.id == m.id, { menuFor.value = null }) {
                                MessageMenuContent(m, mine, scope, id, me, menuFor, replyTo)
                            }
                        }
                        // Every reaction value is joined in map order, so a ❤️ and a 🔥 show as
                        // "❤️🔥".
                        if (m.reactions.isNotEmpty()) Text(m.reactions.values.joinToString(""))
                    }
                }
            }
            // While a reply is chosen, a bar shows the quoted text with a button to cancel.
            replyTo.value?.let { r ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp).glass().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Ответ @${handle(r.senderId)}: ${r.text}", Modifier.weight(1f), maxLines = 1)
                    IconButton({ replyTo.value = null }) { Icon(Icons.Default.Close, "Отменить ответ") }
                }
            }
            error.value?.let { Text(it, Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error) }
            Row(Modifier.fillMaxWidth().imePadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton({ picker = true }) { Icon(Icons.Default.EmojiEmotions, "Стикеры") }
                OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Сообщение") }, maxLines = 4)
                // Blank input is ignored and the text is trimmed, so "  hi " sends "hi".
                IconButton({ if (text.isNotBlank()) send(text.trim()) }) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить") }
            }
        }
        // The sheet's remembered state leaves the composition when the sheet closes, so each
        // opening starts empty and reloads.
        if (picker) ModalBottomSheet({ picker = false }) {
            val all = remember { mutableStateOf<List<Sticker>>(emptyList()) }
            val favs = remember { mutableStateOf<List<Sticker>>(emptyList()) }
            val busy = remember { mutableStateOf(false) }
            LaunchedEffect(Unit) { reload(me, all, favs) }
            // A cancelled pick returns null and uploads nothing.
            val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                if (uri != null) scope.launch { uploadSticker(ctx, uri, me, busy, error, all, favs) }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Стикеры", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                TextButton({ pick.launch("image/*") }, enabled = !busy.value) { Text(if (busy.value) "Загрузка…" else "Загрузить") }
            }
            // Rebuilt on each recomposition from the current favourites and used by long press to
            // decide add or remove.
            val favIds = favs.value.map { it.id }.toSet()
            // A tap sends the sticker; a long press adds it to or removes it from favourites.
            fun LazyGridScope.section(title: String, list: List<Sticker>) {
                item(span = { GridItemSpan(maxLineSpan) }) { Text(title, Modifier.padding(top = 8.dp)) }
                // The title is part of the key because a favourite sticker also appears under
                // "Все", and grid keys must be unique.
                items(list, key = { title + it.id }) { s ->
                    StickerImage(s.imageURL, Modifier.size(76.dp).semantics { contentDescription = s.name }.combinedClickable(
                        onClick = { picker = false; send("", s) },
                        onLongClick = { act { if (s.id in favIds) Db.removeFavorite(me.id, s.id) else Db.addFavorite(me.id, s); reload(me, all, favs) } }))
                }
            }
            LazyVerticalGrid(GridCells.Adaptive(80.dp), Modifier.heightIn(max = 420.dp).padding(horizontal = 12.dp)) {
                // The favourites section is shown only when there is at least one favourite.
                if (favs.value.isNotEmpty()) section("Избранное", favs.value)
                section("Все", all.value)
            }
        }
        // Closing the viewer clears open, which removes the overlay.
        open?.let { v -> VideoViewer(v, me, chats, onOpenProfile) { open = null } }
    }
}
