/*
 * Holds a bounding box as south, west, north and east edges.
 */
package app.lanlalix.android

data class MapFrame(
    val south: Double,
    val west: Double,
    val north: Double,
    val east: Double
)
