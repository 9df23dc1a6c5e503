/*
 * Holds the three preference flags nested under a user's settings key.
 */
package com.example.model

data class UserSettings(
    val allowEmailSearch: Boolean = true,
    val showEmailInProfile: Boolean = true,
    val isDarkMode: Boolean = false
)
