package app.lanlalix.android

private object NullItemKey : (Any?) -> Any? {
    /**
     * Always returns null whatever index is given, so no item gets its own key.
     */
    override fun invoke(index: Any?): Any? = null
}
