/*
 * Holds the log tag and helpers; decodeSdkKey turns an SDK key into a Configuration by
 * base64-decoding it, XORing every byte with one fixed byte, and parsing the UTF-8 text as JSON.
 */
package clinic.felt.embeddedcare

import android.util.Log
import kotlin.experimental.xor
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal const val logTag = "felt.clinic.embeddedcare"

internal fun logNotInitialized() {
    Log.e(logTag, "FeltEmbeddedCare is not initialized")
}

@OptIn(ExperimentalEncodingApi::class)
internal fun decodeSdkKey(sdkKey: String): EmbeddedCare.Configuration {
    // The key is URL-safe base64 without padding
    val padded = if (sdkKey.length % 4 != 0) sdkKey + "=".repeat(4 - sdkKey.length % 4) else sdkKey
    // After padding (a 10-character key gets two '=' to reach 12), URL-safe '-' and '_' become '+'
    // and '/'.
    val base64Encoded = padded.replace("-", "+").replace("_", "/")
    val data = Base64.decode(base64Encoded)
    val obfuscationKey: Byte = 0xFE.toByte()

    val decodedData = data.map { it xor obfuscationKey }.toByteArray()
    val jsonString = decodedData.toString(Charsets.UTF_8)

    return Json.decodeFromString(jsonString)
}
