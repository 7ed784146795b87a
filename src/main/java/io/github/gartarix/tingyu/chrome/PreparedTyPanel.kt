/*
 * Parses a TyPanel from JSON and wraps it; no native cache is prepared.
 */
package io.github.gartarix.tingyu.chrome

import org.json.JSONObject

class PreparedTyPanel internal constructor(val panel: TyPanel) {
    companion object {
        @JvmStatic
        fun parse(value: JSONObject): PreparedTyPanel = PreparedTyPanel(TyPanel.parse(value))
    }
}
