package financial.atomic.automation

import financial.atomic.transact.Transact
import org.json.JSONObject

/**
 * Reads and writes the encrypted storage for the storage-get and storage-put handoffs and answers
 * with STORAGE_RESPONSE.
 *
 * the message content should be
 * {
 *    key: string,
 *    value: string or null (storage-put only; null deletes the key),
 *    messageUUID: string
 * }
 */
internal object StorageHandler {
  /**
   * A null read from storage is sent as JSON null.
   */
  suspend fun storageGet(transact: Transact, json: JSONObject) =
    respond(transact, json, transact._storage.get(json.getString("key")))

  suspend fun storagePut(transact: Transact, json: JSONObject) {
    // isNull is true for a missing value as well as for JSON null, and both delete the key.
    val value = if (json.isNull("value")) null else json.getString("value")
    transact._storage.set(json.getString("key"), value)
    // The answer echoes the value written, or null after a delete.
    respond(transact, json, value)
  }

  /**
   * A missing messageUUID is sent as an empty string.
   */
  private suspend fun respond(transact: Transact, json: JSONObject, value: String?) {
    transact.emit(
      Transact.Event.STORAGE_RESPONSE,
      JSONObject()
        .put("key", json.getString("key"))
        .put("value", value ?: JSONObject.NULL)
        .put("messageUUID", json.optString("messageUUID"))
    )
  }
}
