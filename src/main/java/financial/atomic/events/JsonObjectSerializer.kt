/*
 * Converts org.json JSONObject values by passing them through JSON text. Decoding reads a JSON
 * element and parses its text into a JSONObject; encoding parses the object's text into an element
 * and writes that.
 */
package financial.atomic.events

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject

import org.json.JSONObject

/**
 * A Kotlinx Serialization serializer for org.json.JSONObject.
 */
object JsonObjectSerializer: KSerializer<JSONObject> {
    /**
     * Reuses JsonObject's descriptor under the name JSONObject, so the shape is described as a
     * JSON object.
     */
    override val descriptor = SerialDescriptor(
        "JSONObject", JsonObject.serializer().descriptor
    )
    /**
     * The casts mean this serializer works only with the Json format; any other decoder or encoder
     * throws ClassCastException.
     */
    override fun deserialize(decoder: Decoder): JSONObject =
        JSONObject((decoder as JsonDecoder).decodeJsonElement().toString())

    override fun serialize(encoder: Encoder, value: JSONObject) {
        val jsonElement = Json.parseToJsonElement(value.toString())
        (encoder as JsonEncoder).encodeJsonElement(jsonElement)
    }
}
