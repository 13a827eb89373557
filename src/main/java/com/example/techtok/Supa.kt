package com.example.techtok

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Media in Supabase Storage (bucket Config.BUCKET), through its HTTP API. The base address is
 * Config.SUPABASE_URL unless the system property "techtok.supabase.url" names another.
 */
object Supa {
    private val base: String get() = System.getProperty("techtok.supabase.url") ?: Config.SUPABASE_URL

    private fun open(method: String, path: String) =
        (URL("$base/storage/v1/object/${Config.BUCKET}/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("apikey", Config.SUPABASE_ANON_KEY)
            setRequestProperty("Authorization", "Bearer ${Config.SUPABASE_ANON_KEY}")
        }

    /** Stores the file's bytes at path, replacing an object already there; returns its public URL. */
    suspend fun upload(ctx: Context, uri: Uri, path: String, mime: String): String = withContext(Dispatchers.IO) {
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw AppError("Не удалось прочитать файл")
        val c = open("POST", path)
        c.doOutput = true
        c.setRequestProperty("Content-Type", mime)
        c.setRequestProperty("x-upsert", "true")
        c.outputStream.use { it.write(bytes) }
        val code = c.responseCode
        c.disconnect()
        if (code !in 200..299) throw AppError("Не удалось загрузить файл ($code)")
        "$base/storage/v1/object/public/${Config.BUCKET}/$path"
    }

    /** Deletes the object at path; an empty path, or an object already gone, is a no-op. */
    suspend fun delete(path: String) {
        if (path.isEmpty()) return
        withContext(Dispatchers.IO) {
            val c = open("DELETE", path)
            val code = c.responseCode
            c.disconnect()
            if (code !in 200..299 && code != 404) throw AppError("Не удалось удалить файл ($code)")
        }
    }
}
