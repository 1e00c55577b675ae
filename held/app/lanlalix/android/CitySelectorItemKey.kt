/*
 * Adapts a per-item key function to lookup by index over a fixed list.
 */
package app.lanlalix.android

internal class CitySelectorItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
