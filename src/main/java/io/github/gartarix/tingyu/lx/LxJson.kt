/*
 * Converts loosely typed values into org.json types so LxHttp can serialise request bodies. unwrap
 * maps null to JSONObject.NULL, keeps JSON and primitive values, recurses into maps, iterables and
 * arrays, and stringifies anything else; toJsonObject and bodyText build on it.
 */
package io.github.gartarix.tingyu.lx

import org.json.JSONArray
import org.json.JSONObject

object LxJson {
  /**
   * Non-object input, including an unparsable string, yields an empty object instead of throwing.
   */
  fun toJsonObject(raw: Any?): JSONObject { val v = unwrap(raw); return when (v) { is JSONObject -> v; is Map<*, *> -> JSONObject().also { m -> v.forEach { (k, value) -> m.put(k.toString(), unwrap(value)) } }; is String -> try { JSONObject(v) } catch (_: Throwable) { JSONObject() }; else -> JSONObject() } }
  fun unwrap(value: Any?): Any = when (value) { null, JSONObject.NULL -> JSONObject.NULL; is JSONObject, is JSONArray, is Boolean, is Number, is String -> value; is Map<*, *> -> JSONObject().also { obj -> value.forEach { (k, v) -> obj.put(k.toString(), unwrap(v)) } }; is Iterable<*> -> JSONArray().also { arr -> value.forEach { arr.put(unwrap(it)) } }; is Array<*> -> JSONArray().also { arr -> value.forEach { arr.put(unwrap(it)) } }; else -> value.toString() }
  /**
   * Strings pass through unquoted, null becomes the text null, and numbers and booleans use
   * toString.
   */
  fun bodyText(value: Any?): String { val v = unwrap(value); return when (v) { is JSONObject, is JSONArray -> v.toString(); is String -> v; JSONObject.NULL -> "null"; else -> v.toString() } }
}
