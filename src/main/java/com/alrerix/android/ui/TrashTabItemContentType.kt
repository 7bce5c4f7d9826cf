/*
 * Content-type lookup by index; an index outside items throws from the list access.
 */
package com.alrerix.android.ui

class TrashTabItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Items carry no content type; the lookup still touches the list.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
