package com.example.techtok

import java.util.Date

/** A saved post; an empty collectionId means unsorted. */
data class SavedItem(val id: String, val collectionId: String, val at: Date)

data class SaveCollection(val id: String, val name: String)

/** A repost, keyed by the reposted video's id. */
data class RepostItem(val id: String, val text: String, val at: Date)
