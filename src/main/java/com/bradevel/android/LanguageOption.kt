package com.bradevel.android

/**
 * Equality covers all four fields, so options differing only in name are distinct.
 */
private data class LanguageOption(
    val tag: String,
    val name: String,
    val country: String,
    val language: String,
)
