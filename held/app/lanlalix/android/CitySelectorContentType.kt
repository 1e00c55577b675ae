/*
 * Adapts a per-item content-type function to lookup by index over a fixed item list.
 */
package app.lanlalix.android

internal class CitySelectorContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
