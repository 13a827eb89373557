/*
 * Defines the five bottom navigation tabs, each pairing a Russian label with a Material icon.
 * Declaration order fixes their ordinals, and the entries follow that order.
 */
package com.example.techtok

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val title: String, val icon: ImageVector) {
    FEED("Лента", Icons.Filled.PlayCircle),
    SEARCH("Поиск", Icons.Filled.Search),
    UPLOAD("Загрузка", Icons.Filled.AddBox),
    CHATS("Сообщения", Icons.Filled.Forum),
    PROFILE("Профиль", Icons.Filled.Person)
}
