/*
 * Content-type function that returns null for any item it is given.
 */
package com.example

object NoContentType : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
