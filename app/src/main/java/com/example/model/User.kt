/*
 * Converts a user profile to and from a string-keyed map, with the settings nested under their own
 * key. toMap writes every field except uid, so the id travels beside the map and fromMapWithId
 * puts it back, while fromMap leaves it empty. Reading never throws on bad data: a missing or
 * wrongly typed value falls back to the same default the constructor uses.
 */
package com.example.model

data class User(
    val uid: String = "",
    val email: String = "",
    val username: String = "",
    val displayName: String = "",
    val bio: String = "",
    val isVerified: Boolean = false,
    val settings: UserSettings = UserSettings(),
    val profilePhotoDataUrl: String = "",
    val blockedUsers: List<String> = emptyList()
) {
    /**
     * The uid is not written here, so a round trip needs the id passed to fromMapWithId
     * separately.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "email" to email,
            "username" to username,
            "displayName" to displayName,
            "bio" to bio,
            "isVerified" to isVerified,
            "settings" to mapOf(
                "allowEmailSearch" to settings.allowEmailSearch,
                "showEmailInProfile" to settings.showEmailInProfile,
                "isDarkMode" to settings.isDarkMode
            ),
            "profilePhotoDataUrl" to profilePhotoDataUrl,
            "blockedUsers" to blockedUsers
        )
    }

    companion object {
        fun fromMap(map: Map<String, Any?>?): User {
            return fromMapWithId("", map)
        }

        fun fromMapWithId(id: String, map: Map<String, Any?>?): User {
            if (map == null) {
                return User(uid = id)
            }
            // A missing or non-map settings entry yields null here, so each flag below takes its
            // default: both email flags on, dark mode off.
            val settingsMap = map["settings"] as? Map<String, Any?>
            val settings = UserSettings(
                allowEmailSearch = (settingsMap?.get("allowEmailSearch") as? Boolean) ?: true,
                showEmailInProfile = (settingsMap?.get("showEmailInProfile") as? Boolean) ?: true,
                isDarkMode = (settingsMap?.get("isDarkMode") as? Boolean) ?: false
            )
            
            // Non-string entries are dropped rather than failing, so ["a", 3, null] reads as
            // ["a"].
            val blockedList = (map["blockedUsers"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
            
            return User(
                uid = id,
                email = map["email"] as? String ?: "",
                username = map["username"] as? String ?: "",
                displayName = map["displayName"] as? String ?: "",
                bio = map["bio"] as? String ?: "",
                isVerified = (map["isVerified"] as? Boolean) ?: false,
                settings = settings,
                profilePhotoDataUrl = map["profilePhotoDataUrl"] as? String ?: "",
                blockedUsers = blockedList
            )
        }
    }
}
