/*
 * The settings screen and the screens it opens: devices, watch history and notifications, together
 * with the generic SettingsItem row and a restart helper for it. SettingsScreen writes display and
 * notification preferences straight to AppSettings, and sends privacy flags to Db through flag,
 * which refreshes the profile after each write. A sub string picks which sub-screen is drawn over
 * the frame. The device and notification lists keep their data in MutableState objects that are
 * handed to top-level helpers such as loadDevices, so a helper can replace the list directly.
 * settingsItemRestartLambda casts untyped captured values back into a typed SettingsItem call.
 */
package com.example.techtok.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.techtok.AppSettings
import com.example.techtok.AuthViewModel
import com.example.techtok.Chat
import com.example.techtok.Db
import com.example.techtok.DeviceInfo
import com.example.techtok.DeviceService
import com.example.techtok.Notifier
import com.example.techtok.SystemMessage
import com.example.techtok.UserProfile
import com.example.techtok.Video
import com.example.techtok.acceptRequest
import com.example.techtok.declineRequest
import com.example.techtok.historyIDs
import com.example.techtok.profiles
import com.example.techtok.requestIDs
import com.example.techtok.setFlag
import com.example.techtok.systemMessages
import com.example.techtok.videos
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/** Restarts [SettingsItem] with the captured arguments through the runtime's [composer]. */
@Suppress("UNCHECKED_CAST")
internal fun settingsItemRestartLambda(
    title: String, onBack: Function0<*>, onValueChange: Function1<*, *>, subtitle: String,
    icon: Function2<*, *, *>, content: Function4<*, *, *, *, *>, changed: Int, defaults: Int,
    composer: Composer, changedFlags: Int
): Any? {
    // At run time a @Composable () -> Unit is a function of a Composer and an Int, and the cast
    // below passes the runtime's composer and flags to it unchanged.
    val call: @Composable () -> Unit = {
        SettingsItem(title, onBack as () -> Unit, onValueChange as (Any?) -> Unit, subtitle,
            icon as @Composable () -> Unit, content as @Composable RowScope.((Any?) -> Unit) -> Unit)
    }
    (call as Function2<Composer, Int, Unit>).invoke(composer, changedFlags)
    // Unit is returned to meet the untyped Function2 contract of the restart class.
    return Unit
}

/** One settings row: icon, title and subtitle (a tap runs [onBack]), then [content] at the end, handed [onValueChange]. */
@Composable
fun SettingsItem(
    title: String, onBack: () -> Unit, onValueChange: (Any?) -> Unit, subtitle: String,
    icon: @Composable () -> Unit, content: @Composable RowScope.((Any?) -> Unit) -> Unit
) {
    // Tapping anywhere on the glass runs onBack; the outer vertical padding sits outside the tap
    // area.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).glass().clickable(onClick = onBack).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        icon()
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            if (subtitle.isNotEmpty()) Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
        // The trailing content gets onValueChange, so its control reports through the same
        // callback the caller passed in.
        content(onValueChange)
    }
}

/**
 * Both paths end in onChange: a row tap sends the opposite of value, so false sends true, and the
 * Switch sends its new value through the cast callback.
 */
@Composable
private fun SwitchItem(title: String, value: Boolean, onChange: (Boolean) -> Unit) =
    SettingsItem(title, { onChange(!value) }, { onChange(it as Boolean) }, "", {}) { change -> Switch(value, { change(it) }) }

/**
 * A row tap is the only action; the value callback and the trailing slot stay empty.
 */
@Composable
private fun LinkItem(title: String, subtitle: String, icon: androidx.compose.ui.graphics.vector.ImageVector, onClick: () -> Unit) =
    SettingsItem(title, onClick, {}, subtitle, { Icon(icon, null) }) {}

@Composable
private fun Header(text: String) =
    Text(text, Modifier.padding(top = 16.dp, bottom = 4.dp), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)

/**
 * Each pair is the stored mode key and its label; the key is compared with AppSettings.themeMode
 * to mark the chosen chip.
 */
private val themeModes = listOf("dark" to "Тёмная", "light" to "Светлая", "gradient" to "Градиент", "system" to "Системная")

/** Settings; its sub-screens (devices, history, moderation) open over it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(vm: AuthViewModel, me: UserProfile, chats: List<Chat>, onBack: () -> Unit, onOpenProfile: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty string shows no sub-screen.
    var sub by remember { mutableStateOf("") }
    var note by remember { mutableStateOf<String?>(null) }
    // Kept as state objects, not delegated vars, so sendSettingsBroadcast can read the text
    // itself.
    val titleState = remember { mutableStateOf("") }
    val bodyState = remember { mutableStateOf("") }
    // Success clears note, and a failure puts its message there. The profile is refreshed either
    // way, because the privacy switches read from me and change only after the refresh.
    fun flag(key: String, value: Boolean) = scope.launch {
        note = runCatching { Db.setFlag(me.id, key, value) }.exceptionOrNull()?.let { it.localizedMessage ?: "Ошибка" }
        vm.refreshProfile()
    }
    Box(Modifier.fillMaxSize()) {
        ScreenFrame("Настройки", onBack, null) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
                note?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Header("Тема")
                FlowRow {
                    themeModes.forEach { (mode, label) ->
                        FilterChip(AppSettings.themeMode == mode, { AppSettings.setThemeMode(mode) }, { Text(label) }, Modifier.padding(end = 6.dp))
                    }
                }
                // Gradient options appear only in gradient mode; a preset is marked only when both
                // of its colors match the current pair.
                if (AppSettings.themeMode == "gradient") {
                    SwitchItem("Тёмный градиент", AppSettings.gradientDark) { AppSettings.setGradientDark(it) }
                    FlowRow {
                        AppSettings.presets.forEach { (name, c1, c2) ->
                            FilterChip(AppSettings.color1 == c1 && AppSettings.color2 == c2, { AppSettings.setColors(c1, c2) },
                                { Text(name) }, Modifier.padding(end = 6.dp))
                        }
                    }
                }
                SwitchItem("Жидкое стекло", AppSettings.liquidGlass) { AppSettings.setLiquidGlass(it) }
                Header("Уведомления")
                SwitchItem("Всплывающие уведомления", AppSettings.toastMessages) { AppSettings.setToast(it) }
                // The setting is stored first, and the background service is then started or
                // stopped to match.
                SwitchItem("Уведомления в фоне", AppSettings.bgNotifications) {
                    AppSettings.setBg(it)
                    if (it) Notifier.startServiceIfNeeded(ctx) else Notifier.stopService(ctx)
                }
                Header("Приватность")
                // Each key is sent as a string field name; the switch shows the new state only
                // after the refresh in flag.
                SwitchItem("Закрытый аккаунт", me.isPrivate) { flag("isPrivate", it) }
                SwitchItem("Скрывать подписки", me.hideFollowing) { flag("hideFollowing", it) }
                SwitchItem("Скрывать лайки", me.hideLikes) { flag("hideLikes", it) }
                SwitchItem("Скрывать сохранённое", me.hideSaved) { flag("hideSaved", it) }
                SwitchItem("Сообщения от всех", me.openMessages) { flag("openMessages", it) }
                Header("Аккаунт")
                LinkItem("Устройства", "Активные сеансы", Icons.Default.Devices) { sub = "devices" }
                LinkItem("История просмотров", "", Icons.Default.History) { sub = "history" }
                // The note is set only after deleteUserReposts returns.
                LinkItem("Удалить все мои репосты", "", Icons.Default.Delete) {
                    scope.launch { deleteUserReposts(me); note = "Репосты удалены" }
                }
                if (AppSettings.accounts.isNotEmpty()) Header("Сохранённые аккаунты")
                // Iterates a copy, so forgetting an account here does not change the collection
                // being looped; tapping the row itself does nothing.
                AppSettings.accounts.toList().forEach { a ->
                    SettingsItem(a.email, {}, {}, "", {}) { TextButton({ AppSettings.forgetAccount(a.email) }) { Text("Забыть") } }
                }
                // The moderation link and the broadcast form appear only for staff roles.
                if (me.role.isStaff()) {
                    Header("Для команды")
                    LinkItem("Модерация", "", Icons.Default.Shield) { sub = "moderation" }
                    OutlinedTextField(titleState.value, { titleState.value = it }, Modifier.fillMaxWidth(), label = { Text("Заголовок") })
                    OutlinedTextField(bodyState.value, { bodyState.value = it }, Modifier.fillMaxWidth(), label = { Text("Текст") })
                    Button({
                        scope.launch {
                            // Both fields are cleared only when the send reports success, so a
                            // failed text can be sent again.
                            if (sendSettingsBroadcast(me, titleState, bodyState)) { titleState.value = ""; bodyState.value = ""; note = "Отправлено" }
                            else note = "Не отправлено"
                        }
                    }, Modifier.padding(vertical = 6.dp)) { Text("Отправить всем") }
                }
                Button(vm::signOut, Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text("Выйти") }
            }
        }
        // Drawn after the frame inside the same Box, so the sub-screen covers it; each one closes
        // by resetting sub.
        when (sub) {
            "devices" -> DevicesScreen(me) { sub = "" }
            "history" -> WatchHistoryScreen(me, chats, { sub = "" }, onOpenProfile)
            "moderation" -> ModerationScreen(me, chats, { sub = "" }, onOpenProfile)
        }
    }
}

/**
 * Day.month.year with 24-hour time, in the default locale read when the formatter is created.
 */
private val dateFmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

/** Reads the user's devices into [listState]. */
suspend fun loadDevices(me: UserProfile, listState: MutableState<List<DeviceInfo>>) {
    listState.value = DeviceService.list(me.id)
}

/** The user's sessions: this device marked, others can be ended one by one or all at once. */
@Composable
fun DevicesScreen(me: UserProfile, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val listState = remember { mutableStateOf<List<DeviceInfo>>(emptyList()) }
    // Loads once per user id; the list stays empty until it finishes.
    LaunchedEffect(me.id) { loadDevices(me, listState) }
    ScreenFrame("Устройства", onBack, null) {
        val list = listState.value
        LazyColumn(Modifier.padding(horizontal = 12.dp)) {
            items(list.size, DevicesScreenItemKeyLambda({ d: DeviceInfo -> d.id }, list),
                DevicesScreenContentTypeLambda(DevicesScreenDefaultItemKey, list)) { i ->
                val d = list[i]
                // A device is "this device" when its id matches the id stored in AppSettings.
                val mine = d.id == AppSettings.deviceId
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).glass().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(d.name, fontWeight = FontWeight.SemiBold)
                        Text(d.model); Text("Android ${d.osVersion}")
                        Text("Активность: ${dateFmt.format(d.lastActive)}", style = MaterialTheme.typography.bodySmall)
                        if (mine) Text("Это устройство", color = MaterialTheme.colorScheme.primary)
                        if (d.revoked) Text("Сеанс завершён", color = MaterialTheme.colorScheme.error)
                    }
                    // This device and sessions already ended get no end button.
                    if (!mine && !d.revoked) TextButton(DevicesScreenKickAction(scope, me, d, listState)) { Text("Завершить") }
                }
            }
            item { DevicesScreenOthersItem(scope, me, listState)(this) }
        }
    }
}

/** Posts the user watched, newest first. */
@Composable
fun WatchHistoryScreen(me: UserProfile, chats: List<Chat>, onBack: () -> Unit, onOpenProfile: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val videos = remember { mutableStateOf<List<Video>>(emptyList()) }
    var open by remember { mutableStateOf<Video?>(null) }
    // Loads once per user id; the list stays empty on screen until it finishes.
    LaunchedEffect(me.id) { videos.value = Db.videos(Db.historyIDs(me.id)) }
    Box(Modifier.fillMaxSize()) {
        ScreenFrame("История просмотров", onBack, { TextButton({ scope.launch { clearWatchHistory(me, videos) } }) { Text("Очистить") } }) {
            if (videos.value.isEmpty()) Text("История пуста", Modifier.padding(16.dp))
            else VideoGrid(videos.value, Modifier.fillMaxSize()) { open = it }
        }
        // The viewer is drawn after the frame, so it covers the grid while a post is open.
        open?.let { VideoViewer(it, me, chats, onOpenProfile) { open = null } }
    }
}

/** Follow requests waiting, then broadcasts and personal notices, newest first. */
@Composable
fun NotificationsScreen(me: UserProfile, chats: List<Chat>, onBack: () -> Unit, onOpenProfile: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Notices sit in a MutableState object so the clear and remove helpers can replace the list;
    // requests is a plain delegated var.
    val items = remember { mutableStateOf<List<SystemMessage>>(emptyList()) }
    var requests by remember { mutableStateOf<List<UserProfile>>(emptyList()) }
    val open = remember { mutableStateOf<Video?>(null) }
    // Requests keep the order of requestIDs and drop ids with no profile: ids a, b, c without a
    // profile for b give a and c. Notices are reversed after loading.
    suspend fun reload() {
        val ids = Db.requestIDs(me.id)
        val ps = Db.profiles(ids)
        requests = ids.mapNotNull { ps[it] }
        items.value = Db.systemMessages(me.id).reversed()
    }
    // A failed accept or decline is ignored, and the lists reload anyway to show the stored state.
    fun answer(uid: String, accept: Boolean) = scope.launch {
        runCatching { if (accept) Db.acceptRequest(me.id, uid) else Db.declineRequest(me.id, uid) }
        reload()
    }
    LaunchedEffect(me.id) { reload() }
    Box(Modifier.fillMaxSize()) {
        ScreenFrame("Уведомления", onBack, { TextButton({ scope.launch { clearNotifications(me, items) } }) { Text("Очистить всё") } }) {
            val list = items.value
            LazyColumn(Modifier.padding(horizontal = 12.dp)) {
                // The "r_" prefix keeps request keys apart from the notice rows' keys, since both
                // share one LazyColumn.
                items(requests, key = { "r_" + it.id }) { p ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).glass().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        AvatarCircle(p.displayName, p.avatarURL, 40.dp) { onOpenProfile(p.id) }
                        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                            Text(p.displayName, fontWeight = FontWeight.SemiBold)
                            Text("@${p.username}", style = MaterialTheme.typography.bodySmall)
                        }
                        TextButton({ answer(p.id, true) }) { Text("Принять") }
                        TextButton({ answer(p.id, false) }) { Text("Отклонить") }
                    }
                }
                items(list.size, ItemKeyAt({ m: SystemMessage -> m.id }, list), ItemContentTypeAt(NullItemKey, list)) { i ->
                    val m = list[i]
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).glass()
                        .clickable(m.videoId.isNotEmpty(), onClick = OpenMessageVideoClick(scope, m, open)).padding(12.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(m.title, fontWeight = FontWeight.SemiBold)
                            if (m.text.isNotEmpty()) Text(m.text)
                        }
                        IconButton(RemoveMessageClick(scope, me, m, items)) { Icon(Icons.Default.Delete, "Удалить") }
                    }
                }
                // The empty text shows only when there are no requests and no notices.
                if (requests.isEmpty() && list.isEmpty()) item { Text("Уведомлений нет", Modifier.padding(16.dp)) }
            }
        }
        // The viewer is drawn over the frame when a notice opens a post.
        open.value?.let { VideoViewer(it, me, chats, onOpenProfile) { open.value = null } }
    }
}
