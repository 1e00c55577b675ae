/*
 * Carries a key, camera position, zoom and an optional frame.
 */
package app.lanlalix.android

data class MapIntent(
    val key: String,
    val latitude: Double = 25.0,
    val longitude: Double = 15.0,
    val zoom: Float = 2f,
    val frame: MapFrame? = null
)
