package app.lanlalix.android

// Default key/content type for list items: none.
internal object CitySelectorNullKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one value.
     */
    override fun invoke(value: Any?) = null
}
