/*
 * Turns the JSON text of a simctl device listing into SimctlDevice records. The output may carry
 * extra text around the JSON, so the object holding the devices key is cut out by brace matching
 * before parsing. Each runtime key then supplies the runtime of every device in its array.
 */
package adb

import ge.devtool.app.model.wireJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

object SimctlDeviceParser {

    val simctlCommand: List<String> = listOf("simctl", "list", "devices", "--json")

    fun parseDevices(output: String): List<SimctlDevice>? {
        val marker = output.indexOf("\"devices\"")
        val startIndex = if (marker >= 0) {
            // Takes the nearest brace before the devices key as the object start.
            output.lastIndexOf('{', startIndex = marker)
        } else {
            output.indexOf('{')
        }
        // null means no parsable object was found; an object without devices yields an empty list.
        if (startIndex < 0) return null
        val endIndex = findClosingBrace(output, startIndex) ?: return null

        val root = runCatching {
            wireJson.parseToJsonElement(output.substring(startIndex, endIndex + 1)) as? JsonObject
        }.getOrNull() ?: return null

        val devices = root["devices"] as? JsonObject ?: return emptyList()
        return devices.flatMap { (runtime, value) ->
            (value as? JsonArray).orEmpty().mapNotNull { parseDevice(runtime, it as? JsonObject ?: return@mapNotNull null) }
        }
    }

    private fun findClosingBrace(text: String, start: Int): Int? {
        var depth = 0
        var inString = false
        var escaping = false
        for (i in start until text.length) {
            val ch = text[i]
            // A backslash escapes only inside strings; quotes and braces within strings never
            // change depth.
            if (escaping) { escaping = false; continue }
            if (inString) {
                when (ch) {
                    '\\' -> escaping = true
                    '"' -> inString = false
                }
                continue
            }
            when (ch) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> { depth--; if (depth == 0) return i }
            }
        }
        return null
    }

    private fun parseDevice(runtime: String, dev: JsonObject): SimctlDevice? {
        val udid = dev.string("udid") ?: return null
        val name = dev.string("name") ?: return null
        val state = dev.string("state") ?: return null
        // A missing or non-boolean isAvailable reads as false, while a missing udid, name or state
        // drops the device.
        val available = (dev["isAvailable"] as? JsonPrimitive)?.booleanOrNull ?: false
        return SimctlDevice(
            udid = udid,
            name = name,
            state = state,
            runtime = runtime,
            isAvailable = available,
        )
    }

    /**
     * Only JSON string values count; numbers, booleans and null give null.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
}
