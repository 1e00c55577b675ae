/*
 * A key function that returns null for every item.
 */
package app.lanlalix.android

private object ServerListNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
