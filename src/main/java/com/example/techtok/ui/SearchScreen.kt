/*
 * Shows a search screen in which the typed query drives a delayed lookup of users and videos, and
 * hides results whose user or author id is in BlockStore.hidden. Keyword entries loaded from Db
 * can match the normalized query. A match shows its text in a card and can clear all results or
 * limit the search to people or videos. Users appear in a list and videos in a grid. Picking a
 * video stores it in open, which draws VideoViewer over the screen until its close callback clears
 * it.
 */
package com.example.techtok.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.techtok.BlockStore
import com.example.techtok.Chat
import com.example.techtok.Db
import com.example.techtok.SearchEgg
import com.example.techtok.UserProfile
import com.example.techtok.Video
import com.example.techtok.searchEggs
import com.example.techtok.searchUsers
import com.example.techtok.searchVideos
import kotlinx.coroutines.delay

@Composable
fun SearchScreen(me: UserProfile, chats: List<Chat>, onOpenProfile: (String) -> Unit) {
    var q by remember { mutableStateOf("") }
    var users by remember { mutableStateOf<List<UserProfile>>(emptyList()) }
    var videos by remember { mutableStateOf<List<Video>>(emptyList()) }
    // While non-null, this video is shown in the VideoViewer overlay at the end of the screen.
    var open by remember { mutableStateOf<Video?>(null) }
    var eggs by remember { mutableStateOf<List<SearchEgg>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }

    // Runs once. Until the list arrives, egg stays null and searches run without keyword rules.
    LaunchedEffect(Unit) { eggs = Db.searchEggs() }
    // Normalizes the query for keyword matching, for example "  #Kotlin " becomes "kotlin".
    val key = q.trim().lowercase().removePrefix("#").removePrefix("@")
    val egg = eggs.firstOrNull { key.isNotEmpty() && it.keyword == key }

    // Each keystroke changes q and cancels any run still inside delay(350), so only a pause in
    // typing reaches Db. The egg id key restarts the search when the loaded keywords start to
    // match.
    LaunchedEffect(q, egg?.id) {
        // A blank query clears the results at once and never sets loading.
        if (q.isBlank()) { users = emptyList(); videos = emptyList(); return@LaunchedEffect }
        loading = true
        delay(350)
        // пасхалки
        if (egg?.forbidden == true) { users = emptyList(); videos = emptyList(); loading = false; return@LaunchedEffect }
        val hidden = BlockStore.hidden
        if (egg?.scope == "videos") users = emptyList()
        else users = runCatching { Db.searchUsers(q) }.getOrDefault(emptyList())
            .filter { it.id !in hidden }
        if (egg?.scope == "people") { videos = emptyList(); loading = false; return@LaunchedEffect }
        // Staff roles pass true to the video search.
        videos = runCatching { Db.searchVideos(q, me.role.isStaff()) }.getOrDefault(emptyList())
            .filter { it.authorId !in hidden }
        loading = false
    }

    Column(Modifier.fillMaxSize().padding(top = 24.dp)) {
        OutlinedTextField(
            q, { q = it }, Modifier.fillMaxWidth().padding(12.dp),
            placeholder = { Text("Поиск") },
            singleLine = true
        )
        // The card follows the query directly, so it appears before the delayed search finishes.
        if (egg != null) Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
            Text(egg.text, Modifier.padding(14.dp))
        }
        LazyColumn(Modifier.weight(1f, fill = false)) {
            items(users, key = { it.id }) { u ->
                ListItem(
                    headlineContent = { Text(u.displayName) },
                    supportingContent = { Text("@${u.username}" + if (u.isOnline) " · в сети" else "") },
                    leadingContent = { AvatarImage(u.avatarURL, Modifier.size(40.dp).clip(CircleShape)) },
                    modifier = Modifier.clickable { onOpenProfile(u.id) }
                )
            }
        }
        if (videos.isNotEmpty()) {
            VideoGrid(videos, Modifier.weight(1f)) { open = it }
        } else if (q.isNotBlank() && !loading && users.isEmpty() && egg?.forbidden != true) {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                Text("Ничего не найдено")
            }
        }
    }
    // Drawn after the Column so the viewer sits on top of the search content.
    open?.let { v -> VideoViewer(v, me, chats, onOpenProfile) { open = null } }
}
