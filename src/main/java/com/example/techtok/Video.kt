/*
 * Models a posted video or photo set and converts it to and from a string-keyed map shaped for a
 * Firestore document. toMap writes enums as raw strings, createdAt as a Firebase Timestamp, and
 * adds lowercase search tokens from makeTokens; from reads the same keys back, defaulting absent
 * fields.
 */
package com.example.techtok

import com.google.firebase.Timestamp
import java.util.Date

data class Video(
    val id: String,
    val authorId: String,
    val authorName: String,
    val caption: String,
    val hashtags: List<String>,
    val mediaURL: String,
    val mediaPath: String,
    val mediaType: MediaType,
    val status: VideoStatus,
    val likeCount: Int,
    val commentCount: Int,
    val createdAt: Date,
    val photoURLs: List<String> = emptyList(),
    val photoPaths: List<String> = emptyList(),
    val viewCount: Int = 0,
    val authorPrivate: Boolean = false,
    val soundId: String = "",
    val soundTitle: String = "",
    val moderationScore: Int = -1,
    val aiReason: String = "",
) {
    /**
     * Falls back to a single-item list holding mediaURL when there are no photo URLs.
     */
    val allPhotoURLs: List<String> get() = photoURLs.ifEmpty { listOf(mediaURL) }

    // Caption with any hashtags not already written in it appended at the end
    val displayCaption: String
        get() {
            val have = caption.lowercase()
            // Only the caption is lowercased, so a tag is treated as present when "#tag" appears
            // in any case; e.g. caption "Hi #kotlin", tags [kotlin, android] gives "Hi
            // #kotlin\n#android".
            val missing = hashtags.filter { !have.contains("#$it") }
            if (missing.isEmpty()) return caption
            val sep = if (caption.isEmpty()) "" else "\n"
            return caption + sep + missing.joinToString(" ") { "#$it" }
        }

    /**
     * moderationScore and aiReason are read by from but not written here, so this map never sets
     * them.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "authorId" to authorId,
        "authorName" to authorName,
        "caption" to caption,
        "hashtags" to hashtags,
        "tokens" to makeTokens(caption, hashtags, authorName),
        "mediaURL" to mediaURL,
        "mediaPath" to mediaPath,
        "mediaType" to mediaType.raw,
        "status" to status.raw,
        "likeCount" to likeCount,
        "commentCount" to commentCount,
        "createdAt" to Timestamp(createdAt),
        "photoURLs" to photoURLs,
        "photoPaths" to photoPaths,
        "viewCount" to viewCount,
        "authorPrivate" to authorPrivate,
        "soundId" to soundId,
        "soundTitle" to soundTitle,
    )

    companion object {
        fun from(id: String, d: Map<String, Any?>): Video? {
            // A document without a string authorId or mediaURL yields null instead of a Video.
            val authorId = d["authorId"] as? String ?: return null
            val mediaURL = d["mediaURL"] as? String ?: return null
            return Video(
                id = id,
                authorId = authorId,
                authorName = d.str("authorName"),
                caption = d.str("caption"),
                hashtags = d.strList("hashtags"),
                mediaURL = mediaURL,
                mediaPath = d.str("mediaPath"),
                mediaType = MediaType.from(d["mediaType"] as? String),
                status = VideoStatus.from(d["status"] as? String),
                likeCount = d.int("likeCount"),
                commentCount = d.int("commentCount"),
                createdAt = d.date("createdAt"),
                photoURLs = d.strList("photoURLs"),
                photoPaths = d.strList("photoPaths"),
                viewCount = d.int("viewCount"),
                authorPrivate = d.bool("authorPrivate"),
                soundId = d.str("soundId"),
                soundTitle = d.str("soundTitle"),
                moderationScore = (d["moderationScore"] as? Number)?.toInt() ?: -1,
                aiReason = d.str("aiReason"),
            )
        }

        fun makeTokens(caption: String, hashtags: List<String>, author: String): List<String> {
            // Example: caption "hi a-go!", tags [go], author "Ann" splits to hi, a, go, go, ann;
            // "a" is dropped as too short and the repeated go collapses, giving [hi, go, ann].
            val all = (caption + " " + hashtags.joinToString(" ") + " " + author).lowercase()
            return all.split(Regex("[^\\p{L}\\p{N}]+"))
                .filter { it.length > 1 }
                .toSet()
                .take(40)
        }
    }
}
