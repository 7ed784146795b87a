package io.github.gartarix.tingyu.chrome

import org.json.JSONArray
import org.json.JSONObject

// Reads a number as Float, falling back to the default when it is missing or not finite.
fun JSONObject.f(key: String, default: Double = 0.0) = optDouble(key, default).takeIf { it.isFinite() }?.toFloat() ?: default.toFloat()

/**
 * A null array yields an empty list; non-object entries are dropped, shifting indices.
 */
fun JSONArray?.objects(): List<JSONObject> =
    List(this?.length() ?: 0) { index -> this?.optJSONObject(index) }.filterNotNull()
