/*
 * The sign-in screen and the signed-in shell: bottom tabs, a stack of layers drawn over them, and
 * toasts for new chat messages. SignInScreen only shows AuthViewModel state and forwards button
 * taps to it. MainScreen subscribes to the user's chat stream once per user and hands the list to
 * every screen; each new snapshot goes through UnreadWatch to decide which chats raise a toast.
 * open, back and openProfile push to and pop from the layer list, and while it is non-empty only
 * its top layer is drawn. The feed loads once, ranks through Interests and hides blocked authors
 * when drawn.
 */
package com.example.techtok.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.techtok.AppSettings
import com.example.techtok.AppState
import com.example.techtok.AuthViewModel
import com.example.techtok.BlockStore
import com.example.techtok.Chat
import com.example.techtok.Db
import com.example.techtok.Interests
import com.example.techtok.Tab
import com.example.techtok.UserProfile
import com.example.techtok.Video
import com.example.techtok.listenChats

/** Вход, регистрация, сброс пароля и сохранённые аккаунты. */
@Composable
fun SignInScreen(vm: AuthViewModel) {
    // One email field serves sign-in, registration and reset; the handle is read only by register.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Column(Modifier.fillMaxWidth().glass().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("TechTok", fontSize = 28.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(email, { email = it }, label = { Text("Почта") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(password, { password = it }, label = { Text("Пароль") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            OutlinedTextField(handle, { handle = it }, label = { Text("Ник") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            val err = MaterialTheme.colorScheme.error
            vm.error?.let { Text(it, color = err) }
            vm.info?.let { Text(it) }
            vm.kickedNote?.let { Text(it, color = err) }
            if (vm.banned) {
                Text("Аккаунт заблокирован", color = err, fontWeight = FontWeight.Bold)
                if (vm.banReason.isNotEmpty()) Text("Причина: ${vm.banReason}", color = err)
            }
            // Every auth button is disabled while vm.busy is set, so a request cannot be started
            // twice.
            Button({ vm.signIn(email, password) }, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) { Text("Войти") }
            OutlinedButton({ vm.register(email, password, handle) }, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) { Text("Зарегистрироваться") }
            TextButton({ vm.resetPassword(email) }, enabled = !vm.busy) { Text("Забыли пароль?") }
        }
        if (AppSettings.accounts.isNotEmpty()) {
            Column(Modifier.padding(top = 16.dp).fillMaxWidth().glass().padding(12.dp)) {
                Text("Сохранённые аккаунты", fontWeight = FontWeight.Bold)
                // toList iterates a copy, so forgetting an account from its row does not change
                // the collection being looped.
                AppSettings.accounts.toList().forEach { a ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Switching is blocked while busy, but the forget button next to it is
                        // not.
                        Text(a.email, Modifier.weight(1f).clickable(enabled = !vm.busy) { vm.switchTo(a) }.padding(vertical = 10.dp))
                        IconButton({ AppSettings.forgetAccount(a.email) }) { Icon(Icons.Filled.Close, contentDescription = "Забыть") }
                    }
                }
            }
        }
    }
}

/** What covers the tabs: another user's profile, a chat (arg = uid), settings, notifications. */
private data class Layer(val kind: String, val arg: String = "")

/** Remembers each chat's unread count; [news] gives the chats with new incoming messages since the last call. */
private class UnreadWatch {
    /**
     * Unread count per chat id, as seen on the previous call.
     */
    private val last = HashMap<String, Int>()
    private var first = true

    /**
     * The first call only stores counts. After that a chat counts as news when its unread count
     * rose and someone else sent the last message: 2 then 3 gives news, 3 then 3 or a drop to 0
     * does not, and a chat not seen before counts from 0.
     */
    fun news(chats: List<Chat>, me: String): List<Chat> {
        val out = chats.filter { c ->
            val n = c.unread(me)
            val prev = last.put(c.id, n) ?: 0
            !first && n > prev && c.lastSenderId != me
        }
        // The first snapshot is only the baseline.
        first = false
        return out
    }
}

/** Нижняя панель вкладок и экраны поверх них. */
@Composable
fun MainScreen(vm: AuthViewModel, me: UserProfile) {
    val ctx = LocalContext.current
    var tab by remember { mutableStateOf(Tab.FEED) }
    val layers = remember { mutableStateListOf<Layer>() }
    // Subscribed once per user id; the null start tells "not loaded yet" apart from an empty chat
    // list.
    val snap by remember(me.id) { Db.listenChats(me.id) }.collectAsState<List<Chat>, List<Chat>?>(null)
    val chats = snap ?: emptyList()
    // A new user gets a fresh UnreadWatch, so the first snapshot after a switch is a baseline and
    // raises no toasts.
    val watch = remember(me.id) { UnreadWatch() }
    // Restarts on every snapshot, so a newer snapshot cancels toasts still being prepared for the
    // previous one.
    LaunchedEffect(snap) {
        val list = snap ?: return@LaunchedEffect
        for (c in watch.news(list, me.id)) {
            val other = c.other(me.id)
            // No toast when toasts are off, the app is not in the foreground, or the sender is
            // muted or hidden.
            if (!AppSettings.toastMessages || !AppState.foreground || other in AppSettings.muted || other in BlockStore.hidden) continue
            // A failed profile lookup is treated like a missing name and gives the generic text.
            val name = runCatching { Db.profile(other)?.username }.getOrNull()
            // A name with an empty last message gives "@name: Новое сообщение"; no name gives just
            // "Новое сообщение".
            val text = if (name == null) "Новое сообщение" else "@$name: ${c.lastMessage.ifEmpty { "Новое сообщение" }}"
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
        }
    }

    val open: (Layer) -> Unit = { layers.add(it) }
    // removeAt on an empty list throws, which is why the BackHandler below is enabled only when a
    // layer is open.
    val back: () -> Unit = { layers.removeAt(layers.lastIndex) }
    // Opening your own profile clears every layer and switches to the profile tab instead of
    // stacking a copy.
    val openProfile: (String) -> Unit = { uid -> if (uid == me.id) { layers.clear(); tab = Tab.PROFILE } else open(Layer("profile", uid)) }
    val openChat: (String) -> Unit = { open(Layer("chat", it)) }
    BackHandler(layers.isNotEmpty(), back)

    val top = layers.lastOrNull()
    // Only the top layer is composed, and the return skips the Scaffold, so the tab screens leave
    // composition and rebuild their state when the last layer closes.
    if (top != null) {
        when (top.kind) {
            "profile" -> ProfileScreen(top.arg, me, chats, onBack = back, onMessage = openChat, onOpenProfile = openProfile,
                onOpenSettings = { open(Layer("settings")) }, onOpenNotifications = { open(Layer("notifications")) },
                onMeChanged = { vm.refreshProfile() })
            "chat" -> ChatScreen(me, top.arg, chats, back, openProfile)
            "settings" -> SettingsScreen(vm, me, chats, back, openProfile)
            else -> NotificationsScreen(me, chats, back, openProfile)
        }
        return
    }
    Scaffold(
        containerColor = Color.Transparent,
        bottomBar = {
            NavigationBar(Modifier.glass(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)), containerColor = Color.Transparent) {
                // The bar shows the tabs in Tab.entries order.
                Tab.entries.forEach { t ->
                    NavigationBarItem(selected = t == tab, onClick = { tab = t },
                        icon = { Icon(t.icon, contentDescription = null) }, label = { Text(t.title) })
                }
            }
        }
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            when (tab) {
                Tab.FEED -> FeedScreen(me, chats, openProfile)
                Tab.SEARCH -> SearchScreen(me, chats, openProfile)
                Tab.UPLOAD -> UploadScreen(me)
                Tab.CHATS -> ChatsScreen(me, chats, openChat)
                // Your own profile as a tab gets no back action.
                Tab.PROFILE -> ProfileScreen(me.id, me, chats, onMessage = openChat, onOpenProfile = openProfile,
                    onOpenSettings = { open(Layer("settings")) }, onOpenNotifications = { open(Layer("notifications")) },
                    onMeChanged = { vm.refreshProfile() })
            }
        }
    }
}

/** Лента: одобренные записи без скрытых авторов, по интересам. */
@Composable
fun FeedScreen(me: UserProfile, chats: List<Chat>, onOpenProfile: (String) -> Unit) {
    // null while loading, so the spinner shows until the first result.
    var videos by remember { mutableStateOf<List<Video>?>(null) }
    var open by remember { mutableStateOf<Video?>(null) }
    // Blocks are applied when drawing, so a change in either set hides or shows posts without
    // loading the feed again.
    val blocked by BlockStore.blocked.collectAsState()
    val blockedBy by BlockStore.blockedBy.collectAsState()
    // Ranked once per load: rank's jitter would reorder the grid on every recomposition.
    LaunchedEffect(me.id) { videos = Interests.rank(runCatching { Db.feed() }.getOrDefault(emptyList())) }
    // The viewer replaces the grid while a post is open; closing it sets open back to null.
    open?.let { v -> VideoViewer(v, me, chats, onOpenProfile) { open = null }; return }
    val list = videos?.filter { it.authorId !in blocked && it.authorId !in blockedBy }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when {
            list == null -> CircularProgressIndicator()
            list.isEmpty() -> Text("Лента пуста")
            else -> VideoGrid(list, Modifier.fillMaxSize()) { open = it }
        }
    }
}
