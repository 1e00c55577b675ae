package app.lanlalix.android

import org.json.JSONObject

/** Where a spot is: its city's name and country code ("Tokyo, JP"), or "" when neither is known. */
fun spotPlace(spot: JSONObject): String =
    listOf(spot.str("city_name"), spot.str("country_code")).filter(String::isNotBlank).joinToString(", ")

/** A spot's topics as one line ("landmark · night"), or null when it has none (city rows have none). */
fun spotByline(row: JSONObject): String? = row.strings("topics").joinToString(" · ").ifBlank { null }

/** Who published the spot, or [pending] while it has no public publisher yet. */
fun spotPublisher(spot: JSONObject, pending: String): String =
    spot.str("publisher_name").takeIf { it.isNotBlank() && spot.str("moderation_state") == "approved" } ?: pending

/** The copy key of the spot's visibility: public once approved, otherwise private. */
fun spotPublisherStatus(spot: JSONObject): String =
    if (spot.str("moderation_state") == "approved") "profile.public" else "profile.private"
