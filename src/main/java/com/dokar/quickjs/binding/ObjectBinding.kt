/*
 * Declares a script binding that exposes lists of functions and properties and resolves calls,
 * reads and writes by name, each of which may throw QuickJsException.
 */
package com.dokar.quickjs.binding

import com.dokar.quickjs.QuickJsException
import org.json.JSONException

interface ObjectBinding : Binding {
    val functions: List<JsFunction>
    val properties: List<JsProperty>

    @Throws(QuickJsException::class, JSONException::class)
    fun invoke(name: String, args: Array<Any?>): Any?

    @Throws(QuickJsException::class, IllegalAccessException::class)
    fun getter(name: String): Any?

    @Throws(QuickJsException::class)
    fun setter(name: String, value: Any?)
}
