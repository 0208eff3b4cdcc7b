package de.jalterix.nowcast

import android.content.Context
import org.json.JSONObject

// SKELETON: replaced by the real client (issue 3).
class TwwrApi(context: Context, private val stores: LegacyStores) {
    fun snapshot(location: SavedLocation, leadMinutes: Int): JSONObject = TODO()
    fun event(eventId: String): JSONObject = TODO()
    fun observation(location: SavedLocation): JSONObject = TODO()
    fun forecast(location: SavedLocation): JSONObject = TODO()
    fun mapCatalog(): JSONObject = TODO()
    fun systemStatus(): JSONObject = TODO()
    fun sources(): JSONObject = TODO()
    fun tracks(): JSONObject = TODO()
    fun track(id: String): JSONObject = TODO()
    fun locations(query: String): JSONObject = TODO()
    fun diagnostics(): JSONObject = TODO()
    fun bootstrap(): JSONObject = TODO()
    fun mapTile(layer: MapLayerView, z: Int, x: Int, y: Int): ByteArray? = TODO()
    fun registerPushToken(token: String?): JSONObject = TODO()
    fun postPushReceipt(idempotencyKey: String, eventId: String, messageId: String?, outcome: String): JSONObject = TODO()
    fun postAck(body: JSONObject, owner: String): JSONObject = TODO()
    fun postRainFeedback(body: JSONObject, id: String, owner: String): JSONObject = TODO()
}
