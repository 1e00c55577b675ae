/*
 * Turns a key function that takes an item into one that takes an index into a fixed list.
 */
package app.lanlalix.android

private class OwnerUsersKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
