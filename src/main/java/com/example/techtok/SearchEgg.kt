package com.example.techtok

/** A hidden search word: its text shows for the keyword; forbidden hides all results. */
data class SearchEgg(
    val id: String,
    val keyword: String,
    val text: String,
    val scope: String,
    val forbidden: Boolean
)
