/*
 * Renders the staff moderation screen, with five tabs: videos awaiting review, all videos, users,
 * stickers and sounds. The selected tab index and one list state per tab are created here, then
 * handed together with err to runModerationAction, both from the tab-keyed effect and through act.
 * Buttons on each row either call act with a Db operation or set one of three nullable dialog
 * states to their target. Confirming a dialog clears that state before calling act. Tapping a
 * video card sets opened, which shows VideoViewer over the screen until its close callback clears
 * it again.
 */
package com.example.techtok.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.techtok.Chat
import com.example.techtok.Db
import com.example.techtok.Sound
import com.example.techtok.Sticker
import com.example.techtok.UserProfile
import com.example.techtok.Video
import com.example.techtok.VideoStatus
import com.example.techtok.deleteSound
import com.example.techtok.deleteSticker
import com.example.techtok.deleteUserEverywhere
import com.example.techtok.setStatus

/**
 * Tab labels, whose index order must match the when branches below (0 review, 1 videos, 2 people,
 * 3 stickers, 4 sounds). A label added here with no branch shows an empty list, because the when
 * has no else.
 */
private val modTabs = listOf("Проверка", "Видео", "Люди", "Стикеры", "Звуки")

@Composable
fun ModerationScreen(me: UserProfile, chats: List<Chat>, onBack: () -> Unit, onOpenProfile: (String) -> Unit) {
    // The scope shared by act and by the action objects built for each row, so their work is tied
    // to this screen's composition.
    val scope = rememberCoroutineScope()
    // Index of the selected tab, in the range 0..4. It starts on the review queue and keys the
    // LaunchedEffect below.
    val tab = remember { mutableIntStateOf(0) }
    // Each tab reads its own list. All start empty, so the first frame shows tab 0's empty-state
    // text until data arrives.
    val pendingList = remember { mutableStateOf<List<Video>>(emptyList()) }
    val allList = remember { mutableStateOf<List<Video>>(emptyList()) }
    val usersList = remember { mutableStateOf<List<UserProfile>>(emptyList()) }
    val stickersList = remember { mutableStateOf<List<Sticker>>(emptyList()) }
    val soundsList = remember { mutableStateOf<List<Sound>>(emptyList()) }
    // One search text shared by tabs 1 and 2 and never cleared on a tab switch. Text typed on the
    // videos tab therefore also filters the people tab.
    val query = remember { mutableStateOf("") }
    // Video shown full-screen in VideoViewer; null means no viewer.
    val opened = remember { mutableStateOf<Video?>(null) }
    // Each dialog state holds the item the dialog acts on; null keeps that dialog hidden.
    val reasonDialog = remember { mutableStateOf<Video?>(null) }
    val editDialog = remember { mutableStateOf<Video?>(null) }
    val banDialog = remember { mutableStateOf<UserProfile?>(null) }
    // Message shown under the tab row; null shows nothing.
    val err = remember { mutableStateOf<String?>(null) }

    // Keyed on the tab index and launched in the effect's scope, so every tab switch cancels a
    // reload still running and starts one for the new tab.
    LaunchedEffect(tab.intValue) { runModerationAction(this, err, tab, pendingList, allList, usersList, stickersList, soundsList) {} }
    // Runs a moderation action, shows its failure and then reloads the current tab
    fun act(block: suspend () -> Unit) = runModerationAction(scope, err, tab, pendingList, allList, usersList, stickersList, soundsList, block)

    ScreenFrame("Модерация", onBack, null) {
        ScrollableTabRow(selectedTabIndex = tab.intValue, edgePadding = 8.dp) {
            // A tab is selected when its index matches. Tapping it writes the index, which
            // recomposes the list and restarts the keyed effect.
            modTabs.forEachIndexed { i, t -> Tab(tab.intValue == i, { tab.intValue = i }) { Text(t, modifier = Modifier.padding(10.dp)) } }
        }
        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }
        // The search field appears only on the two tabs whose lists are filtered; stickers and
        // sounds are always shown unfiltered.
        if (tab.intValue == 1 || tab.intValue == 2) OutlinedTextField(value = query.value, onValueChange = { query.value = it }, singleLine = true, placeholder = {}, modifier = Modifier.fillMaxWidth().padding(8.dp))
        LazyColumn(Modifier.padding(horizontal = 12.dp)) {
            when (tab.intValue) {
                // Only the review tab shows an empty-state message. This item is added before the
                // rows, so it stands alone only when the list is empty.
                0 -> { if (pendingList.value.isEmpty()) item { Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { Text("Новых видео нет") } }
                    // Rows are keyed by id so row state stays with its video when a reload
                    // reorders the list. LazyColumn requires these keys to be unique within the
                    // list.
                    items(pendingList.value, key = { it.id }) { v ->
                        Card(Modifier.fillMaxWidth().padding(vertical = 5.dp).clickable { opened.value = v }) {
                            AuthorRow(v, { null })
                            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), Arrangement.spacedBy(6.dp)) {
                                // The score badge is shown only for scores of zero or more; a
                                // negative score hides it.
                                if (v.moderationScore >= 0) ScoreBadge(v.moderationScore)
                                // The chip is shown only when aiReason is non-null and has
                                // non-space text.
                                if (!v.aiReason.isNullOrBlank()) SmallChip("ИИ: ${v.aiReason}", Color(0xFF472025))
                            }
                            if (v.caption.isNotBlank()) Text(v.caption, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(12.dp))
                            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), Arrangement.spacedBy(8.dp)) {
                                // Approval runs at once through act, while rejection only opens
                                // the reason dialog and writes the status when that dialog is
                                // confirmed.
                                Button({ act { Db.setStatus(v, VideoStatus.APPROVED) } }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1B9D5F)), modifier = Modifier.weight(1f)) { Text("Одобрить") }
                                Button({ reasonDialog.value = v }, modifier = Modifier.weight(1f)) { Text("Отклонить") }
                                // This button has no weight, so it keeps its icon width while the
                                // two weighted buttons split the remaining space.
                                OutlinedButton(DeleteVideoAction(v, scope, err, tab, pendingList, allList, usersList, stickersList, soundsList)) { Icon(Icons.Default.Delete, "Удалить") }
                            }
                        }
                    } }
                // A blank query keeps every video. Otherwise it keeps those whose caption or
                // author name contains the query, ignoring case: "cat" matches the caption "My
                // Cat".
                1 -> { val list = allList.value.filter { query.value.isBlank() || it.caption.contains(query.value, true) || it.authorName.contains(query.value, true) }
                    items(list, key = { it.id }) { v ->
                        Card(Modifier.fillMaxWidth().padding(vertical = 5.dp).clickable { opened.value = v }) {
                            AuthorRow(v, { null })
                            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                                StatusBadge(v.status)
                                Spacer(Modifier.weight(1f))
                                Text("👍 ${v.viewCount}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            if (v.caption.isNotBlank()) Text(v.caption, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(12.dp))
                            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), Arrangement.spacedBy(8.dp)) {
                                // Opens the caption editor; nothing is saved until that dialog is
                                // confirmed.
                                OutlinedButton({ editDialog.value = v }, modifier = Modifier.weight(1f)) { Icon(Icons.Default.Edit, "Изменить описание"); Text("Описание") }
                                OutlinedButton(DeleteVideoAction(v, scope, err, tab, pendingList, allList, usersList, stickersList, soundsList)) { Icon(Icons.Default.Delete, "Удалить") }
                            }
                        }
                    } }
                // Users are matched by username only, ignoring case.
                2 -> { val list = usersList.value.filter { query.value.isBlank() || it.username.contains(query.value, true) }
                    items(list, key = { it.id }) { u ->
                        Card(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Tapping the avatar passes this user to onOpenProfile.
                                AvatarCircle(u.username, u.avatarURL, 44.dp, OpenProfileAction(onOpenProfile, u))
                                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                    Text("@${u.username}", fontWeight = FontWeight.Bold)
                                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        RoleBadge(u.role.title, u.role.isStaff())
                                        if (u.banned) SmallChip("заблокирован", MaterialTheme.colorScheme.errorContainer)
                                    }
                                }
                                // The signed-in user's own row gets no action buttons, so staff
                                // cannot change their own role, ban or delete themselves from this
                                // list.
                                if (u.id != me.id) {
                                    // Toggles between staff and user: any staff role goes back to
                                    // Role.USER, a user is promoted to Role.MODERATOR.
                                    IconButton(if (u.role.isStaff()) ({ act(SetUserRoleAction(u)) }) else SetModeratorAction(u, scope, err, tab, pendingList, allList, usersList, stickersList, soundsList)) { Icon(if (u.role.isStaff()) Icons.Default.AdminPanelSettings else Icons.Default.PersonAdd, "Модератор", tint = MaterialTheme.colorScheme.primary) }
                                    // Banning first asks for a reason in the ban dialog, while
                                    // unbanning acts immediately.
                                    IconButton(if (u.banned) UnbanAction(u, scope, err, tab, pendingList, allList, usersList, stickersList, soundsList) else StartBanAction(u, banDialog)) { Icon(Icons.Default.Block, if (u.banned) "Разбанить" else "Забанить", tint = MaterialTheme.colorScheme.error) }
                                    IconButton(RequestReloginAction(u, scope, err, tab, pendingList, allList, usersList, stickersList, soundsList)) { Icon(Icons.Default.Refresh, "Перезайти") }
                                    // Deleting a user runs immediately, with no confirmation step.
                                    IconButton({ act { Db.deleteUserEverywhere(u.id) } }) { Icon(Icons.Default.Delete, "Удалить пользователя", tint = MaterialTheme.colorScheme.error) }
                                }
                            }
                        }
                    } }
                3 -> items(stickersList.value, key = { it.id }) { s ->
                    Card(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            StickerImage(s.imageURL, Modifier.size(64.dp))
                            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                // The sticker's owner id is shown with an @ prefix.
                                Text("@${s.ownerId}", fontWeight = FontWeight.Bold)
                                if (s.name.isNotBlank()) Text(s.name, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            IconButton({ act { Db.deleteSticker(s) } }) { Icon(Icons.Default.Delete, "Удалить") }
                        }
                    }
                }
                4 -> items(soundsList.value, key = { it.id }) { s ->
                    Card(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(s.title, fontWeight = FontWeight.Bold)
                                Text("@${s.authorName}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                // The usage chip is hidden when the count is zero or less.
                                if (s.useCount > 0) SmallChip("Используют: ${s.useCount}", MaterialTheme.colorScheme.surfaceContainerHigh)
                            }
                            IconButton({ act { Db.deleteSound(s) } }) { Icon(Icons.Default.Delete, "Удалить") }
                        }
                    }
                }
            }
        }
    }
    // Drawn after ScreenFrame so it appears over the list; its close callback clears opened, which
    // removes it.
    opened.value?.let { v -> VideoViewer(v, me, chats, onOpenProfile) { opened.value = null } }
    reasonDialog.value?.let { v ->
        val reason = remember { mutableStateOf("") }
        AlertDialog(onDismissRequest = { reasonDialog.value = null },
            title = { Text("Причина отклонения") },
            text = { OutlinedTextField(reason.value, { reason.value = it.take(200) }, label = { Text("Причина") }) },
            confirmButton = { TextButton({ reasonDialog.value = null; act { Db.setStatus(v, VideoStatus.REJECTED, reason.value) } }) { Text("Отклонить") } },
            dismissButton = { TextButton({ reasonDialog.value = null }) { Text("Отмена") } })
    }
    editDialog.value?.let { v ->
        val c = remember { mutableStateOf(v.caption) }
        AlertDialog(onDismissRequest = { editDialog.value = null },
            title = { Text("Описание") },
            text = { OutlinedTextField(c.value, { c.value = it.take(2200) }, minLines = 3) },
            confirmButton = { TextButton({ editDialog.value = null; act { updateVideoTags(v, c) } }) { Text("Сохранить") } },
            dismissButton = { TextButton({ editDialog.value = null }) { Text("Отмена") } })
    }
    banDialog.value?.let { u ->
        val reason = remember { mutableStateOf("") }
        AlertDialog(onDismissRequest = { banDialog.value = null },
            title = { Text("Забанить @${u.username}") },
            text = { OutlinedTextField(reason.value, { reason.value = it.take(200) }, label = { Text("Причина") }) },
            confirmButton = { TextButton({ banDialog.value = null; act { banUser(u, reason) } }) { Text("Забанить") } },
            dismissButton = { TextButton({ banDialog.value = null }) { Text("Отмена") } })
    }
}
