/*
 * Decides whether a username fits the required three-part pattern of name, two digits and two
 * letters.
 */
package com.example.util

object UsernameValidator {
    // text.2 digits.2 letters, e.g. alex.25.us
    private val format = Regex("^[A-Za-z0-9_]+\\.[0-9]{2}\\.[A-Za-z]{2}$")

    fun isValid(username: String): Boolean = format.matches(username)
}
