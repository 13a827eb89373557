@file:JvmName("ProfileScreenKt")

package com.example.techtok.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.techtok.Db
import com.example.techtok.SaveCollection
import com.example.techtok.SavedItem
import com.example.techtok.UserProfile
import com.example.techtok.Video
import com.example.techtok.collections
import com.example.techtok.followerCount
import com.example.techtok.followingCount
import com.example.techtok.hasRequested
import com.example.techtok.isFollowing
import com.example.techtok.likedIDs
import com.example.techtok.reposts
import com.example.techtok.savedItems
import com.example.techtok.videos
import com.example.techtok.videosBy

// Loads the profile, its counts and follow state; when the profile may be seen, also its posts,
// likes and reposts, and for the own profile the saved items and collections.
internal suspend fun load(
  uid: String,
  me: UserProfile,
  isMe: Boolean,
  p: MutableState<UserProfile?>,
  followers: MutableIntState,
  followingN: MutableState<Int>,
  following: MutableState<Boolean>,
  requested: MutableState<Boolean>,
  posts: MutableState<List<Video>>,
  likes: MutableState<List<Video>>,
  reposts: MutableState<List<Video>>,
  saved: MutableState<List<Pair<Video, String>>>,
  cols: MutableState<List<SaveCollection>>
) {
  val loaded = Db.profile(uid)
  // A null result keeps the previously shown profile instead of clearing it.
  val prof = loaded ?: p.value
  p.value = prof

  val followerTotal = Db.followerCount(uid)
  followers.intValue = followerTotal

  val followingTotal = Db.followingCount(uid)
  followingN.value = followingTotal

  val isFollowed = Db.isFollowing(me.id, uid)
  following.value = isFollowed

  // A pending request is only looked up when viewing someone else not yet followed; otherwise it
  // is reset to false.
  val mayRequest = !(isMe || following.value)

  requested.value =
    if (mayRequest)
      Db.hasRequested(me.id, uid)
    else
      false

  // A missing profile counts as public, since only isPrivate == true hides content.
  val visible = (isMe || me.role.isStaff()) || (prof?.isPrivate != true) || following.value
  if (!visible) {
    posts.value = emptyList()
    likes.value = emptyList()
    reposts.value = emptyList()
  } else {
    // Each list falls back to empty on failure so the rest of the profile still loads.
    posts.value =
      try {
        Db.videosBy(
          uid,
          !(isMe || me.role.isStaff())
        )
      } catch (e: Throwable) {
        emptyList()
      }
    likes.value =
      if ((prof?.hideLikes == true && !isMe) && !me.role.isStaff())
        emptyList()
      else
        try {
          Db.videos(Db.likedIDs(uid))
        } catch (e: Throwable) {
          emptyList()
        }
    reposts.value =
      try {
        Db.videos(
          Db.reposts(
            uid
          ).map { it.id }
        )
      } catch (e: Throwable) {
        emptyList()
      }
    if (isMe) {
      val items: List<SavedItem> = try {
        Db.savedItems(uid)
      } catch (e: Throwable) {
        emptyList()
      }
      val vids: Map<String, Video> =
        Db.videos(items.map { it.id }).associateBy { it.id }
      // Saved items whose video is not returned are dropped; the rest keep the order of the saved
      // list.
      val savedVideos: List<Pair<Video, String>> =
        items.mapNotNull { i ->
          vids[i.id]?.let { v ->
            Pair<Video, String>(v, i.collectionId)
          }
        }
      saved.value = savedVideos
      cols.value = Db.collections(uid)
    }
  }
}
