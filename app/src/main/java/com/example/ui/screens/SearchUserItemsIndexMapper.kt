package com.example.ui.screens

// Resolves the content type of the item at a given lazy list index.
class SearchUserItemsIndexMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index must lie within items, else IndexOutOfBoundsException; null items pass through.
        return contentType(this.items[index])
    }
}
