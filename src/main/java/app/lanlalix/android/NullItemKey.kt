package app.lanlalix.android

private object NullItemKey : (Any?) -> Any? {
    /**
     * Always returns null whatever item is given, so no item gets its own key.
     */
    override fun invoke(item: Any?): Any? = null
}
