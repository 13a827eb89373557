package com.example.techtok.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.techtok.BlockStore
import com.example.techtok.Chat
import com.example.techtok.Db
import com.example.techtok.SaveCollection
import com.example.techtok.UserProfile
import com.example.techtok.Video
import com.example.techtok.followIDs
import com.example.techtok.profiles
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(uid: String, me: UserProfile, chats: List<Chat> = emptyList(),
                  onBack: (() -> Unit)? = null,
                  onMessage: (String) -> Unit = {}, onOpenProfile: (String) -> Unit = {},
                  onOpenSettings: () -> Unit = {}, onOpenNotifications: () -> Unit = {},
                  onMeChanged: () -> Unit = {}) {
    val ctx = LocalContext.current
    val s = rememberCoroutineScope()
    val isMe = uid == me.id
    // The own profile shows me at once; other profiles start null and show the spinner until
    // load() sets p. Everything keyed by uid resets when uid changes.
    var p by remember(uid) { mutableStateOf<UserProfile?>(if (isMe) me else null) }
    var posts by remember(uid) { mutableStateOf<List<Video>>(emptyList()) }
    var likes by remember(uid) { mutableStateOf<List<Video>>(emptyList()) }
    var saved by remember(uid) { mutableStateOf<List<Pair<Video, String>>>(emptyList()) }
    var cols by remember(uid) { mutableStateOf<List<SaveCollection>>(emptyList()) }
    var colFilter by remember(uid) { mutableStateOf<String?>(null) }
    var reposts by remember(uid) { mutableStateOf<List<Video>>(emptyList()) }
    var tab by remember(uid) { mutableStateOf(ProfTab.POSTS) }
    var following by remember(uid) { mutableStateOf(false) }
    var followRequested by remember(uid) { mutableStateOf(false) }
    var followers by remember(uid) { mutableIntStateOf(0) }
    var followingN by remember(uid) { mutableStateOf<Int?>(0) }
    // Read from BlockStore once per uid. After that, only the block and unblock buttons below
    // change it.
    var blockedByMe by remember(uid) { mutableStateOf(BlockStore.blocked.value.contains(uid)) }
    // These four are not keyed by uid, so an open viewer, dialog, sheet or error survives a switch
    // to another profile.
    var fullVideo by remember { mutableStateOf<Video?>(null) }
    var editing by remember { mutableStateOf(false) }
    var listKind by remember { mutableStateOf<Boolean?>(null) }   // false=подписчики, true=подписки
    var err by remember { mutableStateOf<String?>(null) }
    // Assigns p first because the later steps read p!!.hideLikes and p!!.hideFollowing. If p is
    // null at those reads, the !! throws, the remaining fields keep their previous values, and the
    // caller's runCatching swallows the error.
    suspend fun load() {
        p = if (isMe) me else Db.user(uid)
        posts = Db.userVideos(uid)
        reposts = Db.reposts(uid)
        if (isMe || me.role.isStaff() || !p!!.hideLikes) likes = Db.likedVideos(uid)
        followers = Db.followIDs(uid, false).size
        following = Db.isFollowing(me.id, uid)
        // Only a private account that is not yet followed can have a pending request. In every
        // other case the flag is cleared.
        followRequested = if (!following && p?.isPrivate == true) Db.hasFollowRequest(me.id, uid) else false
        // Чужие подписки — только если не скрыты
        followingN = if (isMe || me.role.isStaff() || !p!!.hideFollowing)
            Db.followIDs(uid, true).size else null
        if (isMe) {
            saved = Db.savedVideos(me.id)
            cols = Db.collections(me.id)
        }
    }
    // Load failures are dropped without setting err. The screen keeps the spinner or the default
    // values.
    LaunchedEffect(uid) { runCatching { load() } }

    // Local copy so the null check below smart-casts for the rest of the layout.
    val prof = p
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(top = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) TextButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
            Spacer(Modifier.weight(1f))
            if (isMe) {
                IconButton(onClick = onOpenNotifications) { Icon(Icons.Default.Notifications, "Уведомления") }
                IconButton(onClick = onOpenSettings) { Icon(Icons.Default.Settings, "Настройки") }
            }
        }
        if (prof == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            // Ends only this Column. The viewer, the list sheet and the edit dialog below are
            // still composed.
            return@Column
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Avatar(prof, 84)
            Text("@${prof.username}", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 8.dp))
            if (prof.displayName != prof.username) Text(prof.displayName)
            if (prof.role.isStaff()) AssistChip(onClick = {}, label = { Text(prof.role.title) })
            if (prof.bio.isNotEmpty()) Text(prof.bio, modifier = Modifier.padding(top = 4.dp))

            Row(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top) {
                Stat("${posts.size}", "постов") {}
                Stat("$followers", "подписчиков") { listKind = false }
                // Подписки скрыты — показываем «—», а не число
                Stat(followingN?.toString() ?: "—", "подписок") { if (followingN != null) listKind = true }
            }
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            if (isMe) OutlinedButton(onClick = { editing = true }) { Text("Редактировать профиль") }
            else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!blockedByMe) {
                    Button(onClick = {
                        if (following) s.launch {            // отписаться
                            // Counts are adjusted locally, not reloaded. maxOf keeps followers
                            // from going below zero.
                            try { Db.unfollow(me.id, uid); following = false; followers = maxOf(0, followers - 1) }
                            catch (e: Exception) { err = "Не отписались: ${e.message ?: "ошибка сети"}" }
                        } else s.launch {                    // подписаться / запрос для закрытого
                            try {
                                // Runs before follow. If it throws, follow is not attempted and
                                // the error text is shown.
                                Db.ensureSelfUser(me)
                                Db.follow(me.id, uid)
                                // For a private account the follow only marks a request, so
                                // following and followers stay unchanged.
                                if (prof.isPrivate) followRequested = true
                                else { following = true; followers += 1 }
                            } catch (e: Exception) { err = "Не подписались: ${e.message ?: "ошибка сети"}" }
                        }
                    }) { Text(if (following) "Отписаться" else if (followRequested) "Запрос отправлен" else "Подписаться") }
                    OutlinedButton(onClick = { onMessage(uid) }) { Text("Написать") }
                }
                OutlinedButton(onClick = { if (blockedByMe) s.launch {
                        try { BlockStore.unblock(me.id, uid); blockedByMe = false } catch (e: Exception) { err = "Не разблокировали: ${e.message}" } }
                    else s.launch {
                        try {
                            BlockStore.block(me.id, uid)
                            blockedByMe = true
                            // Blocking clears both local follow flags, which hides the follow and
                            // message buttons. The followers count is left as is.
                            following = false; followRequested = false
                        } catch (e: Exception) { err = "Не заблокировали: ${e.message}" } } }) {
                    Text(if (blockedByMe) "Разблокировать" else "Заблокировать") }
            }
        }
        // Staff see the tabs of a private account even without following it.
        if (!isMe && prof.isPrivate && !following && !me.role.isStaff()) {
            Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) {
                Text("Закрытый аккаунт. Подпишись, чтобы видеть посты") }
        } else {
            // The semicolon ends the `if (isMe)`, so REPOSTS is always added and only SAVED
            // depends on isMe. The order here sets the on-screen tab order.
            val tabs = buildList { add(ProfTab.POSTS)
                if (isMe || me.role.isStaff() || !prof.hideLikes) add(ProfTab.LIKES)
                if (isMe) add(ProfTab.SAVED); add(ProfTab.REPOSTS) }
            // indexOf returns -1 when the current tab is not in this list. Clamping to 0 gives the
            // tab row a valid index.
            ScrollableTabRow(selectedTabIndex = tabs.indexOf(tab).coerceAtLeast(0), edgePadding = 8.dp) {
                tabs.forEach { t -> Tab(selected = tab == t, onClick = { tab = t },
                    text = { Text(t.name) }) }
            }
            if (tab == ProfTab.SAVED && cols.isNotEmpty()) {
                // Чипсы по подборкам над сеткой плашек.
                Row(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(8.dp)) {
                    FilterChip(selected = colFilter == null, onClick = { colFilter = null },
                        label = { Text("Все") })
                    cols.forEach { c ->
                        Spacer(Modifier.width(6.dp))
                        FilterChip(selected = colFilter == c.id,
                            onClick = { colFilter = c.id }, label = { Text(c.name) })
                    }
                }
            }
            val shown = when (tab) {
                ProfTab.POSTS -> posts
                ProfTab.LIKES -> likes
                // Each saved entry pairs a video with a collection id. A null filter means all
                // entries are shown.
                ProfTab.SAVED -> saved
                    .filter { colFilter == null || it.second == colFilter }
                    .map { it.first }
                ProfTab.REPOSTS -> reposts
            }
            if (shown.isEmpty()) Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) {
                Text("Здесь пока пусто") }
            else VideoGrid(shown, Modifier.weight(1f), { fullVideo = it })
        }
    }
    fullVideo?.let { v -> VideoViewer(v, me, chats, onOpenProfile, { fullVideo = null }) }

    // Список подписчиков / подписок
    listKind?.let { isFollowing ->
        var ids by remember(isFollowing) { mutableStateOf<List<UserProfile>>(emptyList()) }
        LaunchedEffect(isFollowing) {
            ids = runCatching { Db.profiles(Db.followIDs(uid, isFollowing)).values.toList() }
                .getOrDefault(emptyList())
        }
        ModalBottomSheet(onDismissRequest = { listKind = null }) {
            Column(Modifier.fillMaxWidth().heightIn(240.dp, 560.dp).padding(horizontal = 16.dp)) {
                Text(if (isFollowing) "Подписки" else "Подписчики", style = MaterialTheme.typography.titleMedium)
                LazyColumn {
                    // LazyColumn needs every key to be unique within the list.
                    items(ids, key = { it.id }) { u ->
                        Text("@${u.username}", Modifier.fillMaxWidth()
                            .clickable { listKind = null; onOpenProfile(u.id) }.padding(vertical = 12.dp))
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    // Order matters: save, close the dialog, reload, then notify the caller. If the save throws,
    // the dialog stays open and the message appears in err.
    if (editing && prof != null) EditProfileDialog(prof, me.id, { editing = false }) { changes ->
        s.launch {
            try {
                Db.updateProfile(me.id, changes)
                editing = false
                load()
                onMeChanged()
            } catch (e: Exception) { err = e.message }
        }
    }
}

/**
 * The whole column is the click target. The posts stat passes a no-op.
 */
@Composable private fun Stat(value: String, label: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.clickable { onClick() }) {
        Text(value, style = MaterialTheme.typography.titleMedium); Text(label)
    }
}

private enum class ProfTab(val fallbackTitle: String) { POSTS("Посты"), LIKES("Лайки"), SAVED("Сохранённые"), REPOSTS("Репосты") }
