/*
 * A content-type function that gives every item the same null type.
 */
package app.lanlalix.android

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
