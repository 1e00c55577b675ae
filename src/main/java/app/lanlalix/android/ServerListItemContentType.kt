/*
 * Maps a list index to the content type of the item at it.
 */
package app.lanlalix.android

internal class ServerListItemContentType(
    private val items: List<Any?>,
    private val contentType: (Any?) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
