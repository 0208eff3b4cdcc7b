package de.jalterix.nowcast

import android.content.Context
import org.json.JSONObject

// SKELETON: replaced by the real client (issue 3).
class TwwrApi(context: Context, private val stores: LegacyStores) {
    fun snapshot(location: SavedLocation, leadMinutes: Int): JSONObject = throw TwwrApiException("noch nicht verfügbar")
    fun event(eventId: String): JSONObject = throw TwwrApiException("noch nicht verfügbar")
    fun observation(location: SavedLocation): JSONObject = throw TwwrApiException("noch nicht verfügbar")
    fun forecast(location: SavedLocation): JSONObject = throw TwwrApiException("noch nicht verfügbar")
    fun mapCatalog(): JSONObject = throw TwwrApiException("noch nicht verfügbar")
    fun systemStatus(): JSONObject = throw TwwrApiException("noch nicht verfügbar")
    fun sources(): JSONObject = throw TwwrApiException("noch nicht verfügbar")
    fun tracks(): JSONObject = throw TwwrApiException("noch nicht verfügbar")
    fun track(id: String): JSONObject = throw TwwrApiException("noch nicht verfügbar")
    fun locations(query: String): JSONObject = throw TwwrApiException("noch nicht verfügbar")
    fun diagnostics(): JSONObject = throw TwwrApiException("noch nicht verfügbar")
    fun bootstrap(): JSONObject = throw TwwrApiException("noch nicht verfügbar")
    fun mapTile(layer: MapLayerView, z: Int, x: Int, y: Int): ByteArray? = throw TwwrApiException("noch nicht verfügbar")
    fun registerPushToken(token: String?): JSONObject = throw TwwrApiException("noch nicht verfügbar")
    fun postPushReceipt(idempotencyKey: String, eventId: String, messageId: String?, outcome: String): JSONObject = throw TwwrApiException("noch nicht verfügbar")
    fun postAck(body: JSONObject, owner: String): JSONObject = throw TwwrApiException("noch nicht verfügbar")
    fun postRainFeedback(body: JSONObject, id: String, owner: String): JSONObject = throw TwwrApiException("noch nicht verfügbar")
}
