/*
 * Keeps one user's interest profile (tag weights, author weights and recently seen video ids) in
 * memory, uses it to order videos, and stores it in a Firestore document. load must run for a user
 * before record and markSeen change anything. Those two calls change the shared state and schedule
 * a save three seconds later. flushNow writes only after a successful load. rank reads the same
 * maps to score videos.
 */
package com.example.techtok

import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.random.Random

object Interests {
    /**
     * Debounced saves run on the main dispatcher and read the same maps that record and markSeen
     * change.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private var uid: String? = null
    private var loaded = false
    private var tags: MutableMap<String, Double> = mutableMapOf()
    private var authors: MutableMap<String, Double> = mutableMapOf()
    private var seen: MutableList<String> = mutableListOf()

    private var saveJob: Job? = null

    private fun ref(uid: String) =
        Firebase.firestore.collection("users").document(uid)
            .collection("meta").document("interests")

    /**
     * Keeps only String keys with Number values, as doubles, so {"a": 2, "b": "x"} becomes {"a":
     * 2.0}. A value that is not a map gives an empty map.
     */
    private fun numbers(a: Any?): MutableMap<String, Double> =
        (a as? Map<*, *>)
            ?.mapNotNull { (k, v) -> if (k is String && v is Number) k to v.toDouble() else null }
            ?.toMap()
            ?.toMutableMap()
            ?: mutableMapOf()

    /**
     * Example: a tag weight of 15 is capped to 10 and adds 6.0, an author weight of 2 adds 1.6, 99
     * likes add 0.4·ln(100) ≈ 1.84, and a brand-new video adds 3.0. The random term in [0, 1)
     * reorders near-ties on each call.
     */
    fun rank(videos: List<Video>): List<Video> {
        val seenSet = seen.toSet()
        val now = System.currentTimeMillis()

        return videos
            .map { video ->
                var score = 0.0

                video.hashtags.forEach { tag ->
                    val w = tags[tag] ?: 0.0
                    score += minOf(w, 10.0) * 0.6
                }

                val aw = authors[video.authorId] ?: 0.0
                score += minOf(aw, 10.0) * 0.8

                score += 0.4 * ln(max(video.likeCount.toDouble(), 0.0) + 1)

                // Recency bonus decaying with the video's age in hours
                val hours = (now - video.createdAt.time).toDouble() / 3_600_000.0
                // At 72 hours old the bonus has fallen to 3/e ≈ 1.10.
                score += 3.0 * exp(-hours / 72.0)

                score += Random.nextDouble()

                if (video.authorPrivate) score -= 4.0
                if (video.id in seenSet) score -= 8.0

                video to score
            }
            .sortedByDescending { it.second }
            .map { it.first }
    }

    /**
     * A hashtag listed twice gets the weight twice. Negative weights can push entries to zero or
     * below, and top then drops them.
     */
    fun record(v: Video, weight: Double) {
        if (uid == null) return
        for (tag in v.hashtags) {
            tags[tag] = (tags[tag] ?: 0.0) + weight
        }
        authors[v.authorId] = (authors[v.authorId] ?: 0.0) + weight
        tags = top(tags, 50)
        authors = top(authors, 50)
        scheduleSave()
    }

    fun markSeen(id: String) {
        if (uid == null || id in seen) return
        seen.add(id)
        // Ids are appended, so this drops the oldest and keeps the latest 300.
        if (seen.size > 300) seen = seen.takeLast(300).toMutableList()
        scheduleSave()
    }

    /**
     * Removes values of zero or less, then keeps the n largest.
     */
    private fun top(d: Map<String, Double>, n: Int): MutableMap<String, Double> {
        val filtered = d.filter { it.value > 0 }
        if (filtered.size <= n) return filtered.toMutableMap()
        return filtered.entries
            .sortedByDescending { it.value }
            .take(n)
            .associate { it.key to it.value }
            .toMutableMap()
    }

    /**
     * A failed load leaves loaded false, so the next call for the same user retries. It flushes
     * first, so the previous user's pending changes are written before the state is cleared.
     */
    suspend fun load(newUid: String) {
        if (uid == newUid && loaded) return
        flushNow()
        saveJob?.cancel()
        uid = newUid
        loaded = false
        tags = mutableMapOf()
        authors = mutableMapOf()
        seen = mutableListOf()

        try {
            val doc = ref(newUid).get().await()
            val d = doc.data ?: emptyMap()
            tags = numbers(d["tags"])
            authors = numbers(d["authors"])
            seen = (d["seen"] as? List<*>)?.filterIsInstance<String>()?.toMutableList()
                ?: mutableListOf()
            loaded = true
        } catch (e: Exception) {
            loaded = false
        }
    }

    private fun scheduleSave() {
        // Cancelling restarts the timer, so the write happens three seconds after the last change.
        saveJob?.cancel()
        saveJob = scope.launch {
            delay(3_000)
            flushNow()
        }
    }

    suspend fun flushNow() {
        val currentUid = uid ?: return
        // Without this check, a profile that never loaded could overwrite the stored document.
        // Write errors are swallowed.
        if (!loaded) return
        runCatching {
            ref(currentUid).set(
                mapOf(
                    "tags" to tags,
                    "authors" to authors,
                    "seen" to seen,
                    "updatedAt" to Timestamp.now()
                )
            ).await()
        }
    }
}
