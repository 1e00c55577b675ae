/*
 * Maps a list index to contentType of the item there; indexes outside items throw.
 */
package app.lanlalix.android

private data class ItemContentTypeFunction(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
