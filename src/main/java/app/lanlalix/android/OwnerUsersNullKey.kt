/*
 * Key function that ignores its argument and returns null for every value.
 */
package app.lanlalix.android

private object OwnerUsersNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return null
    }
}
