/*
 * The activity asks for the notification permission when background notifications are on, then
 * shows a spinner, the sign-in screen or the main screen according to the auth view model's ready
 * and profile values. onStart and onStop keep AppState.foreground and the user's online flag in
 * step with visibility.
 */
package com.example.techtok

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.techtok.ui.MainScreen
import com.example.techtok.ui.SignInScreen
import com.example.techtok.ui.TechTokTheme
import com.example.techtok.ui.ThemedBackground
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.launch

/** Единственная activity: вход или главный экран, смотря по AuthViewModel. */
class MainActivity : ComponentActivity() {
    /**
     * The permission result is ignored. Whether notifications show is left to the system.
     */
    private val askNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never ask,
        // and the request is made only while it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && AppSettings.bgNotifications &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent {
            TechTokTheme {
                ThemedBackground {
                    // viewModel() ties the instance to the activity, so it survives a
                    // configuration change.
                    val vm: AuthViewModel = viewModel()
                    val me = vm.profile
                    when {
                        // Until vm.ready is true, neither the sign-in screen nor the main screen
                        // is shown.
                        !vm.ready -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                        me == null -> SignInScreen(vm)
                        // A new account starts the main screen afresh (tab, overlays).
                        else -> key(me.id) { MainScreen(vm, me) }
                    }
                }
            }
        }
    }

    /**
     * The foreground flag is set before the online write starts.
     */
    override fun onStart() { super.onStart(); AppState.foreground = true; online(true) }

    /**
     * Both flags are cleared before super.onStop.
     */
    override fun onStop() { AppState.foreground = false; online(false); super.onStop() }

    /** The user's "online" flag follows the activity; failures are ignored. */
    private fun online(on: Boolean) {
        // With no signed-in user there is nothing to mark.
        val uid = Firebase.auth.currentUser?.uid ?: return
        // The write runs in lifecycleScope, so it is cancelled if the activity is destroyed first.
        lifecycleScope.launch { runCatching { Db.setFlag(uid, "online", on) } }
    }
}
