/*
 * Holds app-wide user settings as Compose state backed by SharedPreferences, so UI that reads
 * these values recomposes when a setter runs. init must run first. It loads every value from the
 * "settings" file, opens the encrypted store and reads the saved account list from it. Each setter
 * updates the in-memory state and then persists the value with apply(). Saved accounts live in the
 * secure store as a JSON array of {e, p} objects written by persistAccounts.
 */
package com.example.techtok

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.example.techtok.ui.Neon1
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AppSettings {
    private lateinit var sp: SharedPreferences
    private lateinit var secure: SharedPreferences

    /**
     * The backing state starts at the same defaults init uses, so values read before init match a
     * fresh install.
     */
    private var _themeMode by mutableStateOf("dark")
    val themeMode: String get() = _themeMode
    private var _gradientDark by mutableStateOf(true)
    val gradientDark: Boolean get() = _gradientDark
    var color1 by mutableStateOf("7B2FF7"); private set
    var color2 by mutableStateOf("00C6FF"); private set
    private var _liquidGlass by mutableStateOf(false)
    val liquidGlass: Boolean get() = _liquidGlass
    var toastMessages by mutableStateOf(true); private set
    var bgNotifications by mutableStateOf(true); private set

    val muted = mutableStateListOf<String>()
    val accounts = mutableStateListOf<SavedAccount>()

    /**
     * Each entry is (display name, color1 hex, color2 hex), which matches the argument order of
     * setColors.
     */
    val presets: List<Triple<String, String, String>> = listOf(
        Triple("Неон", "7B2FF7", "00C6FF"),
        Triple("Закат", "FF512F", "DD2476"),
        Triple("Океан", "2193B0", "6DD5ED"),
        Triple("Лес", "11998E", "38EF7D"),
        Triple("Ночь", "232526", "414345")
    )

    fun init(ctx: Context) {
        // Later calls return here, so values are loaded from disk only once even if several
        // components call init.
        if (::sp.isInitialized) return
        sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
        _themeMode = sp.getString("theme.mode", "dark") ?: "dark"
        _gradientDark = sp.getBoolean("theme.gdark", true)
        color1 = sp.getString("theme.c1", "7B2FF7") ?: "7B2FF7"
        color2 = sp.getString("theme.c2", "00C6FF") ?: "00C6FF"
        _liquidGlass = sp.getBoolean("glass", false)
        toastMessages = sp.getBoolean("toast", true)
        bgNotifications = sp.getBoolean("bg", true)
        muted.clear(); muted.addAll(sp.getStringSet("muted", emptySet()) ?: emptySet())
        // falls back to plain preferences if encrypted storage is unavailable
        secure = runCatching {
            val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(ctx, "secure", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
        }.getOrElse { sp }
        // A parse failure stops loading silently. For example, if the second of three stored
        // objects lacks "p", only the first account is added.
        runCatching {
            val arr = JSONArray(secure.getString("accounts", "[]"))
            accounts.clear()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                accounts.add(SavedAccount(o.getString("e"), o.getString("p")))
            }
        }
    }

    /**
     * This reads sp, so it throws if used before init. The first read generates a random UUID and
     * stores it, and later reads return that stored value.
     */
    val deviceId: String get() = sp.getString("device.id", null)
        ?: UUID.randomUUID().toString().also {
            sp.edit().putString("device.id", it).apply()
        }

    /**
     * Each setter changes state first so the UI updates at once, while apply() writes to disk
     * asynchronously.
     */
    fun setThemeMode(v: String) { _themeMode = v; sp.edit().putString("theme.mode", v).apply() }
    fun setGradientDark(v: Boolean) { _gradientDark = v; sp.edit().putBoolean("theme.gdark", v).apply() }
    fun setColors(c1: String, c2: String) { color1 = c1; color2 = c2; sp.edit().putString("theme.c1", c1).putString("theme.c2", c2).apply() }
    fun setLiquidGlass(v: Boolean) { _liquidGlass = v; sp.edit().putBoolean("glass", v).apply() }
    fun setToast(v: Boolean) { toastMessages = v; sp.edit().putBoolean("toast", v).apply() }
    fun setBg(v: Boolean) { bgNotifications = v; sp.edit().putBoolean("bg", v).apply() }
    /**
     * A set copy of the list is stored, so mute order is not kept across a reload.
     */
    fun toggleMuted(uid: String) { if (uid in muted) muted.remove(uid) else muted.add(uid); sp.edit().putStringSet("muted", muted.toSet()).apply() }

    fun saveAccount(email: String, password: String) {
        val e = email.trim().lowercase()
        accounts.removeAll { it.email == e }
        // Newest first; the cap below drops the oldest beyond MAX_ACCOUNTS_ON_DEVICE.
        accounts.add(0, SavedAccount(e, password))
        while (accounts.size > Config.MAX_ACCOUNTS_ON_DEVICE) accounts.removeAt(accounts.lastIndex)
        persistAccounts()
    }

    /**
     * The email must match exactly, so callers should pass the stored, trimmed and lowercased
     * form.
     */
    fun forgetAccount(email: String) { accounts.removeAll { it.email == email }; persistAccounts() }

    private fun persistAccounts() {
        // Accounts are written in list order, so the newest one is still first after a reload.
        val arr = JSONArray(); accounts.forEach { arr.put(JSONObject().put("e", it.email).put("p", it.password)) }
        secure.edit().putString("accounts", arr.toString()).apply()
    }

    // черновик подписи записи
    fun getDraftCaption(): String = sp.getString("draft.caption", "") ?: ""
    fun setDraftCaption(v: String) { sp.edit().putString("draft.caption", v).apply() }

    /**
     * Expects hex without '#', e.g. "7B2FF7"; unparseable input yields Neon1.
     */
    fun hex(h: String): Color =
        runCatching { Color(android.graphics.Color.parseColor("#$h")) }
            .getOrDefault(Neon1)
}
