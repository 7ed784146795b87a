/*
 * Diagnostic callback interface with a do-nothing shared instance.
 */
package io.github.gartarix.tingyu.lx

import org.json.JSONException
import org.json.JSONObject

/** 引擎运行过程中的诊断钩子，由宿主实现。 */
internal interface LxHooks {
    /** 主请求（音源 API）。 */
    fun request(url: String, options: JSONObject) {}
    /** HTTP 调用结果：主机、状态码与字节数。 */
    @Throws(JSONException::class)
    fun http(host: String, status: Int, bytes: Int)
    /** 阶段性诊断事件。 */
    fun note(event: String, fields: JSONObject)

    companion object {
        // NONE overrides only http and note with empty bodies; request falls back to its empty
        // default, so every call on NONE does nothing.
        val NONE: LxHooks = object : LxHooks {
            override fun http(host: String, status: Int, bytes: Int) {}
            override fun note(event: String, fields: JSONObject) {}
        }
    }
}
