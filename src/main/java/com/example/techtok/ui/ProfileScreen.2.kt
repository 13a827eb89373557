package com.example.techtok.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.techtok.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun EditProfileDialog(
    p: UserProfile, myId: String,
    onDismiss: () -> Unit,
    onSave: (Map<String, Any?>) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded from p only on first composition, because remember has no key; later changes to p do
    // not overwrite edits in progress.
    var name by remember { mutableStateOf(p.displayName) }
    var bio by remember { mutableStateOf(p.bio) }
    var priv by remember { mutableStateOf(p.isPrivate) }
    // Null means no new avatar was uploaded in this dialog, so saving leaves the stored avatar
    // fields untouched.
    var avatarURL by remember { mutableStateOf<String?>(null) }
    var avatarPath by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    suspend fun uploadAvatar(uri: Uri) {
        busy = true; err = null
        try {
            val bytes = withContext(Dispatchers.IO) {
                // If the resolver returns no stream, an empty array goes to upload instead of
                // failing here.
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
            }
            val result = Storage.uploadAvatar(myId, bytes)
            avatarURL = result.downloadURL; avatarPath = result.path
        } catch (e: Throwable) { err = e.message }
        busy = false
    }

    // The picker reports null when the user backs out without choosing, and nothing is uploaded
    // then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { uploadAvatar(uri) }
    }

    // Save and the avatar button stay disabled while an upload is in flight.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val trimmedName = name.trim()
                    val finalName = if (trimmedName.isEmpty()) p.username else trimmedName
                    val fields = mutableMapOf<String, Any?>(
                        "displayName" to finalName,
                        "bio" to bio.trim(),
                        "isPrivate" to priv
                    )
                    if (avatarURL != null) {
                        // URL and path are written together by uploadAvatar, so the path is set
                        // whenever the URL is.
                        fields["avatarURL"] = avatarURL
                        fields["avatarPath"] = avatarPath
                    }
                    onSave(fields)
                    if (avatarURL != null) {
                        scope.launch { Backend.mirrorProfile(p) }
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
                    // Shows the just-uploaded avatar before saving, otherwise the current one.
                    Avatar(p.copy(avatarURL = avatarURL ?: p.avatarURL), size = 56)
                    Spacer(Modifier.width(12.dp))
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
                err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
}
