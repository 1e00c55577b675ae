package app.lanlalix.android

private object NullItemKey : (Any) -> Any? {
    /**
     * Every item maps to null, whatever its type.
     */
    override fun invoke(item: Any): Any? = null
}
