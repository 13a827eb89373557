/*
 * Shows a user's profile: header, post and follower counts, follow and block actions, tabs of
 * video grids, a follower or following list sheet, and an own-profile edit dialog. ProfileScreen
 * creates state holders keyed by uid and hands them to the top-level load, which fills them from
 * Db when the uid changes and again after a profile save. In the edit dialog, a picked image goes
 * through pickResult to uploadPickedAvatar, which writes the busy flag, error, avatar URL and
 * avatar path into the dialog's holders through the write helpers. Save hands a field map back to
 * ProfileScreen, which calls Db.updateProfile, reloads the profile and then calls onMeChanged.
 * Save stays disabled while an upload is running.
 */
package com.example.techtok.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import com.example.techtok.SavedItem
import com.example.techtok.Supa
import com.example.techtok.backfillAuthorPrivate
import com.example.techtok.UserProfile
import com.example.techtok.Video
import com.example.techtok.collections
import com.example.techtok.follow
import com.example.techtok.followIDs
import com.example.techtok.followerCount
import com.example.techtok.followingCount
import com.example.techtok.hasRequested
import com.example.techtok.isFollowing
import com.example.techtok.likedIDs
import com.example.techtok.profiles
import com.example.techtok.reposts
import com.example.techtok.requestFollow
import com.example.techtok.savedItems
import com.example.techtok.updateProfile
import com.example.techtok.videos
import com.example.techtok.videosBy
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * uid is the profile being shown and me is the viewer, so isMe switches on the own-profile parts.
 * A null onBack hides the back button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(uid: String, me: UserProfile, chats: List<Chat> = emptyList(),
                  onBack: (() -> Unit)? = null,
                  onMessage: (String) -> Unit = {}, onOpenProfile: (String) -> Unit = {},
                  onOpenSettings: () -> Unit = {}, onOpenNotifications: () -> Unit = {},
                  onMeChanged: () -> Unit = {}) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val isMe = uid == me.id
    // remember(uid) resets every holder when the shown uid changes. The own profile starts from
    // me, so its header appears at once. Any other profile stays null, which shows the spinner,
    // until load fills it.
    val pS = remember(uid) { mutableStateOf<UserProfile?>(if (isMe) me else null) }
    val postsS = remember(uid) { mutableStateOf<List<Video>>(emptyList()) }
    val likesS = remember(uid) { mutableStateOf<List<Video>>(emptyList()) }
    val savedS = remember(uid) { mutableStateOf<List<Pair<Video, String>>>(emptyList()) }
    val colsS = remember(uid) { mutableStateOf<List<SaveCollection>>(emptyList()) }
    val repostsS = remember(uid) { mutableStateOf<List<Video>>(emptyList()) }
    val followingS = remember(uid) { mutableStateOf(false) }
    val followRequestedS = remember(uid) { mutableStateOf(false) }
    val followersS = remember(uid) { mutableIntStateOf(0) }
    // Null means the following count is hidden. It shows as a dash, and tapping it does not open
    // the list.
    val followingNS = remember(uid) { mutableStateOf<Int?>(0) }
    var p by pS
    var posts by postsS
    var likes by likesS
    var saved by savedS
    var cols by colsS
    // Null shows every saved video. Otherwise it holds a collection id that is matched against the
    // second element of each saved pair.
    var colFilter by remember(uid) { mutableStateOf<String?>(null) }
    var reposts by repostsS
    var tab by remember(uid) { mutableStateOf(ProfTab.POSTS) }
    var following by followingS
    var followRequested by followRequestedS
    var followers by followersS
    var followingN by followingNS
    // The initial value is read once per uid from the current BlockStore.blocked set. After that,
    // only this screen's block button changes it.
    var blockedByMe by remember(uid) { mutableStateOf(BlockStore.blocked.value.contains(uid)) }
    var fullVideo by remember { mutableStateOf<Video?>(null) }
    var editing by remember { mutableStateOf(false) }
    // Null means no list sheet is open.
    var listKind by remember { mutableStateOf<Boolean?>(null) }   // false=подписчики, true=подписки
    var err by remember { mutableStateOf<String?>(null) }
    // The profile, its counts and follow state, and the tabs' lists (see the top-level load).
    suspend fun load() = load(uid, me, isMe, pS, followersS, followingNS, followingS, followRequestedS,
        postsS, likesS, repostsS, savedS, colsS)
    // A load failure, or a profile that is not there, shows in err (in place of the spinner).
    LaunchedEffect(uid) {
        // A failed load stores its message, or a generic network text when the exception has none.
        runCatching { load() }.onFailure { err = "Профиль не загрузился: ${it.message ?: "ошибка сети"}" }
        // The elvis keeps a load error in place of the not-found text. The not-found text is set
        // only when loading ended without a profile.
        if (p == null) err = err ?: "Профиль не найден"
    }

    // The delegated p cannot be smart-cast, so this local copy gives a stable non-null value after
    // the check below.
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
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                // The spinner shows until err is set. From then on the error text replaces it.
                err?.let { Text(it, color = MaterialTheme.colorScheme.error) } ?: CircularProgressIndicator() }
            // This leaves only the Column lambda, so the rest of the layout is skipped, but the
            // overlays after the Column still run.
            return@Column
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Avatar(prof, 84)
            Text("@${prof.username}", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 8.dp))
            // The display name is shown only when it differs from the username.
            if (prof.displayName != prof.username) Text(prof.displayName)
            if (prof.role.isStaff()) AssistChip(onClick = {}, label = { Text(prof.role.title) })
            if (prof.bio.isNotEmpty()) Text(prof.bio, modifier = Modifier.padding(top = 4.dp))

            Row(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top) {
                // The count is the size of the loaded list, so it reads 0 whenever load emptied
                // the posts, for example for a private profile the viewer does not follow. Tapping
                // it does nothing.
                Stat("${posts.size}", "постов") {}
                // False opens the sheet with the followers list.
                Stat("$followers", "подписчиков") { listKind = false }
                // Подписки скрыты — показываем «—», а не число
                Stat(followingN?.toString() ?: "—", "подписок") { if (followingN != null) listKind = true }
            }
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            if (isMe) OutlinedButton(onClick = { editing = true }) { Text("Редактировать профиль") }
            else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // While this user is blocked, the follow and message buttons are hidden and only
                // the unblock button remains.
                if (!blockedByMe) {
                    Button(onClick = {
                        if (following) scope.launch {            // отписаться
                            // Unfollowing updates only the local state. The follower count goes
                            // down by one and is clamped at 0, so a stale 0 stays 0 instead of
                            // becoming -1.
                            try { Db.follow(me.id, uid, false); following = false; followers = maxOf(0, followers - 1) }
                            catch (e: Exception) { err = "Не отписались: ${e.message ?: "ошибка сети"}" }
                        } else scope.launch {                    // подписаться / запрос для закрытого
                            try {
                                // This runs first, so if it throws, no follow or request is sent
                                // and the error text is shown.
                                Db.ensureUsernameClaim(me.id, me.username)
                                // For a private account the follow only sends a request, so
                                // following and followers stay unchanged.
                                if (prof.isPrivate) Db.requestFollow(me, uid) else Db.follow(me.id, uid, true)
                                if (prof.isPrivate) followRequested = true
                                else { following = true; followers += 1 }
                            } catch (e: Exception) { err = "Не подписались: ${e.message ?: "ошибка сети"}" }
                        }
                    }) { Text(if (following) "Отписаться" else if (followRequested) "Запрос отправлен" else "Подписаться") }
                    OutlinedButton(onClick = { onMessage(uid) }) { Text("Написать") }
                }
                // Flags change only after BlockStore.set succeeds. Blocking also clears the local
                // follow and request flags, and a failure leaves every flag as it was.
                OutlinedButton(onClick = { if (blockedByMe) scope.launch {
                        try { BlockStore.set(me.id, uid, false); blockedByMe = false } catch (e: Exception) { err = "Не разблокировали: ${e.message}" } }
                    else scope.launch {
                        try {
                            BlockStore.set(me.id, uid, true)
                            blockedByMe = true
                            following = false; followRequested = false
                        } catch (e: Exception) { err = "Не заблокировали: ${e.message}" } } }) {
                    Text(if (blockedByMe) "Разблокировать" else "Заблокировать") }
            }
        }
        // This gate uses the same rule as load's visibility check. A private profile is hidden
        // unless it is the viewer's own, the viewer is staff, or the viewer follows it.
        if (!isMe && prof.isPrivate && !following && !me.role.isStaff()) {
            Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) {
                Text("Закрытый аккаунт. Подпишись, чтобы видеть посты") }
        } else {
            // The semicolon ends the if, so REPOSTS is always added and only SAVED depends on
            // isMe. LIKES is added for the owner, for staff, or when likes are not hidden.
            val tabs = buildList { add(ProfTab.POSTS)
                if (isMe || me.role.isStaff() || !prof.hideLikes) add(ProfTab.LIKES)
                if (isMe) add(ProfTab.SAVED); add(ProfTab.REPOSTS) }
            // indexOf returns -1 when the current tab is not in the list. coerceAtLeast(0) turns
            // that into the first index.
            ScrollableTabRow(selectedTabIndex = tabs.indexOf(tab).coerceAtLeast(0), edgePadding = 8.dp) {
                tabs.forEach { t -> Tab(selected = tab == t, onClick = { tab = t },
                    text = { Text(t.title) }) }
            }
            // The collection chips appear only on the saved tab, and only when the user has at
            // least one collection.
            if (tab == ProfTab.SAVED && cols.isNotEmpty()) {
                // Чипсы по подборкам над сеткой плашек.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp)) {
                    FilterChip(selected = colFilter == null, onClick = { colFilter = null },
                        label = { Text("Все") })
                    cols.forEach { c ->
                        Spacer(Modifier.width(6.dp))
                        FilterChip(selected = colFilter == c.id,
                            onClick = { colFilter = c.id }, label = { Text(c.name) })
                    }
                }
            }
            // For the saved tab, the pairs are filtered by collection id and then reduced to their
            // videos. For example, saved [(A,"c1"),(B,"c2")] with colFilter "c2" gives [B].
            val shown = when (tab) {
                ProfTab.POSTS -> posts
                ProfTab.LIKES -> likes
                ProfTab.SAVED -> saved
                    .filter { colFilter == null || it.second == colFilter }
                    .map { it.first }
                ProfTab.REPOSTS -> reposts
            }
            // An empty list shows a placeholder. Otherwise the grid takes the remaining height
            // through weight.
            if (shown.isEmpty()) Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) {
                Text("Здесь пока пусто") }
            else VideoGrid(shown, Modifier.weight(1f), { fullVideo = it })
        }
    }
    // The viewer is drawn after the Column, so it sits on top of the profile. Closing it resets
    // fullVideo.
    fullVideo?.let { v -> VideoViewer(v, me, chats, onOpenProfile, { fullVideo = null }) }

    // Список подписчиков / подписок
    listKind?.let { isFollowing ->
        var ids by remember(isFollowing) { mutableStateOf<List<UserProfile>>(emptyList()) }
        var listErr by remember(isFollowing) { mutableStateOf<String?>(null) }
        LaunchedEffect(isFollowing) {
            // The ids from followIDs are resolved to profiles, and the map's values become the
            // rows. On failure, the error text is set and the list stays empty.
            ids = runCatching { Db.profiles(Db.followIDs(uid, isFollowing)).values.toList() }
                .onFailure { listErr = "Список не загрузился: ${it.message ?: "ошибка сети"}" }
                .getOrDefault(emptyList())
        }
        // Dismissing clears listKind, which removes the sheet on the next composition.
        ModalBottomSheet(onDismissRequest = { listKind = null }) {
            // The sheet content is kept between 240 and 560 dp tall.
            Column(Modifier.fillMaxWidth().heightIn(240.dp, 560.dp).padding(horizontal = 16.dp)) {
                Text(if (isFollowing) "Подписки" else "Подписчики", style = MaterialTheme.typography.titleMedium)
                listErr?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                LazyColumn {
                    // Rows are keyed by user id. A tap closes the sheet before opening that user's
                    // profile.
                    items(ids, key = { it.id }) { u ->
                        Text("@${u.username}", Modifier.fillMaxWidth()
                            .clickable { listKind = null; onOpenProfile(u.id) }.padding(vertical = 12.dp))
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    // The prof check is needed because the early return above exits only the Column. On save, a
    // successful update closes the dialog, reloads this screen and then notifies the caller. A
    // failure keeps the dialog open and puts the message in err.
    if (editing && prof != null) EditProfileDialog(prof, me.id, { editing = false }) { changes ->
        scope.launch {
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
 * Draws a value above its label, with the whole column acting as one click target.
 */
@Composable private fun Stat(value: String, label: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.clickable { onClick() }) {
        Text(value, style = MaterialTheme.typography.titleMedium); Text(label)
    }
}

// Loads the profile, its counts and follow state; when the profile may be seen, also its posts,
// likes and reposts, and for the own profile the saved items and collections.
internal suspend fun load(
  uid: String,
  me: UserProfile,
  isMe: Boolean,
  p: MutableState<UserProfile?>,
  followers: MutableIntState,
  followingN: MutableState<Int?>,
  following: MutableState<Boolean>,
  requested: MutableState<Boolean>,
  posts: MutableState<List<Video>>,
  likes: MutableState<List<Video>>,
  reposts: MutableState<List<Video>>,
  saved: MutableState<List<Pair<Video, String>>>,
  cols: MutableState<List<SaveCollection>>
) {
  // If Db returns no profile, the value already held is kept, such as me for the own profile.
  val prof = Db.profile(uid) ?: p.value
  p.value = prof

  followers.intValue = Db.followerCount(uid)

  // Чужие подписки — только если не скрыты
  followingN.value = if (isMe || me.role.isStaff() || prof?.hideFollowing != true) Db.followingCount(uid) else null

  following.value = Db.isFollowing(me.id, uid)

  // A pending request is looked up only for another user's profile the viewer does not already
  // follow. Otherwise requested is reset to false.
  val mayRequest = !(isMe || following.value)

  requested.value =
    if (mayRequest)
      Db.hasRequested(me.id, uid)
    else
      false

  // A null profile counts as not private. For example, for a private profile with a non-staff
  // viewer who does not follow it, the three lists are emptied and saved and cols are left
  // untouched.
  val visible = (isMe || me.role.isStaff()) || (prof?.isPrivate != true) || following.value
  if (!visible) {
    posts.value = emptyList()
    likes.value = emptyList()
    reposts.value = emptyList()
  } else {
    // The second argument is false only when the viewer is the owner or staff. Each list catches
    // its own errors, so one failing fetch empties only that list.
    posts.value =
      try {
        Db.videosBy(
          uid,
          !(isMe || me.role.isStaff())
        )
      } catch (e: Throwable) {
        emptyList()
      }
    likes.value =
      if ((prof?.hideLikes == true && !isMe) && !me.role.isStaff())
        emptyList()
      else
        try {
          Db.videos(Db.likedIDs(uid))
        } catch (e: Throwable) {
          emptyList()
        }
    // Reposts are reduced to their ids and then resolved to full videos through Db.videos.
    reposts.value =
      try {
        Db.videos(
          Db.reposts(
            uid
          ).map { it.id }
        )
      } catch (e: Throwable) {
        emptyList()
      }
    // Saved items and collections are loaded only for the viewer's own profile.
    if (isMe) {
      val items: List<SavedItem> = try {
        Db.savedItems(uid)
      } catch (e: Throwable) {
        emptyList()
      }
      // Videos are indexed by id, so each saved item can be joined to its video.
      val vids: Map<String, Video> =
        Db.videos(items.map { it.id }).associateBy { it.id }
      // Items whose video was not returned are dropped. For example, items [x,y] with only x found
      // give [(x, x's collectionId)].
      val savedVideos: List<Pair<Video, String>> =
        items.mapNotNull { i ->
          vids[i.id]?.let { v ->
            Pair(v, i.collectionId)
          }
        }
      saved.value = savedVideos
      // These collections feed the filter chips on the saved tab.
      cols.value = Db.collections(uid)
    }
  }
}

/**
 * Edits the display name, bio, privacy and avatar. The fields start from p, and the collected
 * changes are handed to onSave as a field map.
 */
@Composable
private fun EditProfileDialog(
    p: UserProfile, myId: String,
    onDismiss: () -> Unit,
    onSave: (Map<String, Any>) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(p.displayName) }
    var bio by remember { mutableStateOf(p.bio) }
    var priv by remember { mutableStateOf(p.isPrivate) }
    // Empty means no new avatar was uploaded in this dialog, so saving leaves the stored avatar
    // fields untouched.
    val avatarUrlS = remember { mutableStateOf("") }
    val avatarPathS = remember { mutableStateOf("") }
    val busyS = remember { mutableStateOf(false) }
    val errS = remember { mutableStateOf("") }
    val avatarURL by avatarUrlS
    val avatarPath by avatarPathS
    val busy by busyS
    val err by errS

    // The raw holders are passed instead of the delegated values, so the upload can write into
    // them after this callback returns.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        pickResult(scope, myId, context, busyS, errS, avatarUrlS, avatarPathS, uri)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val trimmedName = name.trim()
                    val finalName = if (trimmedName.isEmpty()) p.username else trimmedName
                    val fields = mutableMapOf<String, Any>(
                        "displayName" to finalName,
                        "bio" to bio.trim(),
                        "isPrivate" to priv
                    )
                    if (avatarURL.isNotEmpty()) {
                        // URL and path are written together by uploadPickedAvatar, so the path is
                        // set whenever the URL is.
                        fields["avatarURL"] = avatarURL
                        fields["avatarPath"] = avatarPath
                    }
                    onSave(fields)
                    if (avatarURL.isNotEmpty()) {
                        scope.launch { Db.backfillAuthorPrivate(p.id, p.isPrivate) }
                    }
                },
                enabled = !busy
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Редактировать профиль") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The preview shows the newly uploaded image if there is one, otherwise the
                    // current avatar.
                    Avatar(p.copy(avatarURL = avatarURL.ifEmpty { p.avatarURL }), size = 56)
                    Spacer(Modifier.width(12.dp))
                    // The picker accepts only images and is disabled while an upload is running.
                    TextButton(
                        onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        enabled = !busy
                    ) { Text(if (busy) "…" else "Изменить") }
                }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(40) },
                    label = { Text("Имя") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = bio,
                    onValueChange = { bio = it.take(300) },
                    label = { Text("О себе") },
                    singleLine = false,
                    maxLines = 4
                )
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Закрытый аккаунт", modifier = Modifier.weight(1f))
                    Switch(checked = priv, onCheckedChange = { priv = it })
                }
                // An empty string means no error, so nothing is drawn.
                err.ifEmpty { null }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
}

private fun readName(nameDelegate: MutableState<String>): String = nameDelegate.value
private fun writeName(nameDelegate: MutableState<String>, s: String) { nameDelegate.value = s }
private fun readBio(bioDelegate: MutableState<String>): String = bioDelegate.value
private fun writeBio(bioDelegate: MutableState<String>, s: String) { bioDelegate.value = s }
private fun readPriv(privDelegate: MutableState<Boolean>): Boolean = privDelegate.value
private fun writePriv(privDelegate: MutableState<Boolean>, v: Boolean) { privDelegate.value = v }

private fun readAvatarUrl(avatarUrlDelegate: MutableState<String>): String = avatarUrlDelegate.value
/**
 * Sets the avatar URL holder. uploadPickedAvatar writes through these setters, and the dialog
 * reads the same holders.
 */
internal fun writeAvatarUrl(avatarUrlDelegate: MutableState<String>, s: String) { avatarUrlDelegate.value = s }

private fun readAvatarPath(avatarPathDelegate: MutableState<String>): String = avatarPathDelegate.value
internal fun writeAvatarPath(avatarPathDelegate: MutableState<String>, s: String) { avatarPathDelegate.value = s }

internal fun readBusy(busyDelegate: MutableState<Boolean>): Boolean = busyDelegate.value
/**
 * Sets the busy flag, which disables the dialog's Save and change buttons while it is true.
 */
internal fun writeBusy(busyDelegate: MutableState<Boolean>, v: Boolean) { busyDelegate.value = v }

private fun readErr(errDelegate: MutableState<String>): String = errDelegate.value
internal fun writeErr(errDelegate: MutableState<String>, s: String) { errDelegate.value = s }

// Handles the image picker result; a cancelled pick (null uri) does nothing.
private fun pickResult(
    scope: CoroutineScope,
    myId: String,
    ctx: Context,
    busyDelegate: MutableState<Boolean>,
    errDelegate: MutableState<String>,
    avatarUrlDelegate: MutableState<String>,
    avatarPathDelegate: MutableState<String>,
    uri: Uri?,
) {
    // A cancelled pick gives a null uri, and nothing happens.
    if (uri != null) {
        // The upload runs in the dialog's remembered scope, so it is cancelled if the dialog
        // leaves composition.
        scope.launch {
            uploadPickedAvatar(
                myId,
                ctx,
                uri,
                busyDelegate,
                errDelegate,
                avatarUrlDelegate,
                avatarPathDelegate,
            )
        }
    }
}

/** Uploads a picked avatar to avatars/<uid>/ in storage and keeps its URL and path for saving. */
internal suspend fun uploadPickedAvatar(
    myId: String,
    ctx: Context,
    uri: Uri,
    busyDelegate: MutableState<Boolean>,
    errDelegate: MutableState<String>,
    avatarUrlDelegate: MutableState<String>,
    avatarPathDelegate: MutableState<String>,
) {
    // Busy is raised and any old error is cleared before the upload starts, which disables Save
    // and the picker.
    writeBusy(busyDelegate, true); writeErr(errDelegate, "")
    try {
        // A random UUID makes each upload land at a new path under the user's folder. The name
        // always ends in .jpg.
        val path = "avatars/$myId/${UUID.randomUUID()}.jpg"
        // The MIME type comes from the content resolver, falling back to image/jpeg. If the upload
        // throws, neither the URL nor the path is written, so the earlier values remain.
        writeAvatarUrl(avatarUrlDelegate, Supa.upload(ctx, uri, path, ctx.contentResolver.getType(uri) ?: "image/jpeg"))
        writeAvatarPath(avatarPathDelegate, path)
    } catch (e: Throwable) { writeErr(errDelegate, e.message ?: "Ошибка загрузки") }
    // Busy is cleared after both success and failure, because the catch handles every Throwable.
    writeBusy(busyDelegate, false)
}
