/*
 * Unit-tests the map-to-model parsers UserProfile.from, Video.from and Chat.from, plus
 * Video.makeTokens, with no Android or database involved. Each case feeds a raw map holding full,
 * partial or wrongly typed values and checks the defaults, the skipped entries or a null result.
 * Round-tripping through toMap is checked for Video.
 */
package com.example.techtok

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest {
    @Test fun userProfileFromFullPartialAndMalformed() {
        val p = UserProfile.from("u1", mapOf("username" to "anna", "displayName" to "", "role" to "moderator",
            "isPrivate" to true, "online" to true, "avatarURL" to 5))!!
        // A blank displayName falls back to the username.
        assertEquals("anna", p.displayName)
        assertTrue(p.role.isStaff() && p.isPrivate && p.isOnline)
        // A non-string avatarURL (5) becomes null instead of rejecting the whole profile, and an
        // unknown role such as "boss" becomes USER.
        assertNull(p.avatarURL)
        val partial = UserProfile.from("u2", mapOf("username" to "bob", "role" to "boss"))!!
        assertEquals(Role.USER, partial.role)
        assertTrue(!partial.role.isStaff() && !partial.banned && partial.bio.isEmpty())
        // A non-string username rejects the whole map.
        assertNull(UserProfile.from("u3", mapOf("username" to 7)))
    }

    @Test fun videoFromCaptionAndTokens() {
        val v = Video.from("v1", mapOf("authorId" to "a", "mediaURL" to "m", "caption" to "Hi #Kotlin",
            "hashtags" to listOf("kotlin", "ui", 3), "likeCount" to 5L, "mediaType" to "photo",
            "status" to "approved", "moderationScore" to 73L, "aiReason" to "спам"))!!
        // The non-string entry 3 is skipped, and the Long 5 narrows to an Int.
        assertEquals(listOf("kotlin", "ui"), v.hashtags)
        assertEquals(5, v.likeCount)
        assertEquals(MediaType.PHOTO, v.mediaType)
        assertEquals(VideoStatus.APPROVED, v.status)
        assertEquals(73, v.moderationScore)
        // Hashtags missing from the caption are appended on a new line. "kotlin" already appears
        // as "#Kotlin" despite the case difference, so only "#ui" is added.
        assertEquals("Hi #Kotlin\n#ui", v.displayCaption)
        val partial = Video.from("v2", mapOf("authorId" to "a", "mediaURL" to "m", "hashtags" to listOf("x")))!!
        assertEquals(MediaType.VIDEO, partial.mediaType)
        assertEquals(VideoStatus.PENDING, partial.status)
        // moderationScore defaults to -1 when absent, and a caption-less post shows only "#x".
        assertEquals(-1, partial.moderationScore)
        assertEquals("#x", partial.displayCaption)
        assertEquals(listOf("m"), partial.allPhotoURLs)
        // toMap followed by from rebuilds an equal Video.
        assertEquals(partial, Video.from("v2", partial.toMap()))
        assertNull(Video.from("v3", mapOf("authorId" to "a", "mediaURL" to 1)))
        // Tokens are lower-cased words from the caption, hashtags and author with repeats removed,
        // so "kotlin" appears once.
        assertEquals(listOf("hi", "kotlin", "ann"), Video.makeTokens("Hi #Kotlin", listOf("kotlin"), "Ann"))
    }

    @Test fun chatFromFullPartialAndMalformed() {
        val c = Chat.from("a_b", mapOf("members" to listOf("a", "b"), "status" to "accepted",
            "unread" to mapOf("a" to 2L, 5 to 1L, "b" to "x")))!!
        // Only string keys are kept: the key 5 is dropped and the non-numeric "x" reads as 0.
        assertEquals(mapOf("a" to 2, "b" to 0), c.unread)
        assertEquals("b", c.other("a"))
        // A member with no entry reads as 0.
        assertEquals(0, c.unread("z"))
        assertEquals("pending", Chat.from("a_b", mapOf("members" to listOf("a", "b")))!!.status)
        assertNull(Chat.from("x", mapOf("members" to listOf("a", 1))))
        // members must be a list of strings, so a mixed list or a comma-joined string yields null.
        assertNull(Chat.from("x", mapOf("members" to "a,b")))
    }
}
