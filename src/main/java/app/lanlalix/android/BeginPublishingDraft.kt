package app.lanlalix.android

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Opens "draft" with a new empty draft; with [newSpot] the draft proposes a new spot in [city],
 * placed at the city's coordinates until the author moves it.
 */
fun beginPublishingDraft(model: LanlaLixModel, newSpot: Boolean, open: (String, JSONObject) -> Unit, city: JSONObject) {
    val draft = json("id" to UUID.randomUUID().toString(), "caption" to "", "photos" to JSONArray(), "topics" to JSONArray())
    if (newSpot) draft.put("new_spot", json(
        "name" to "", "subject" to "", "city_key" to str(city, "key"), "country_code" to str(city, "country"),
        "latitude" to city.opt("latitude"), "longitude" to city.opt("longitude"),
    ))
    open("draft", draft)
}
