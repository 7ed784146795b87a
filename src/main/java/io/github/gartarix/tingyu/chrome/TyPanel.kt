package io.github.gartarix.tingyu.chrome

import org.json.JSONArray
import org.json.JSONObject

/**
 * Panel description parsed from a JSON packet. Text fields are cut to fixed lengths and list sizes
 * are capped; only id and session are mandatory.
 */
data class TyPanel(
    val id: String,
    val session: String,
    val revision: Long,
    val enabled: Boolean,
    val kind: String,
    val title: String,
    val subtitle: String,
    val busy: Boolean,
    val error: String,
    val heightFraction: Float,
    val anchor: TyPanelAnchor,
    val blocks: List<TyPanelBlock>,
) {
    companion object {
        private const val MAX_BLOCKS = 24
        private const val MAX_OPTIONS = 200
        private const val MAX_ACTION_ROWS = 60
        private const val MAX_PACKET = 200_000
        private val PANEL_KINDS = setOf("sheet", "dialog", "menu")
        private val BLOCK_KINDS = setOf("actions", "select", "toggle", "input", "confirm", "note")

        fun parse(value: JSONObject): TyPanel {
            // The whole object is serialized once and rejected above 200,000 characters before any
            // field is read.
            require(value.toString().length <= MAX_PACKET) { "Panel packet too large" }
            // Truncation happens before the empty check, so any non-empty id passes, cut to 80
            // characters.
            val id = value.optString("id").take(80)
            require(id.isNotEmpty()) { "Panel id required" }
            val session = value.optString("session")
            // The session is never truncated, so one longer than 160 characters fails rather than
            // being shortened.
            require(session.length in 1..160) { "Panel session invalid" }
            val blocksJson = value.optJSONArray("blocks")
            // The cap applies to array positions, not accepted blocks. Non-object entries and
            // unknown kinds still use up a slot, so fewer than 24 blocks can result.
            val blockCount = minOf(blocksJson?.length() ?: 0, MAX_BLOCKS)
            val blocks = buildList {
                repeat(blockCount) { index ->
                    val item = blocksJson?.optJSONObject(index) ?: return@repeat
                    val kind = item.optString("kind")
                    // The fallback id uses the original array index. For example, a block at
                    // position 3 without an id becomes "block3" even if earlier entries were
                    // skipped.
                    val rowId = item.optString("id").take(80).ifEmpty { "block$index" }
                    if (kind !in BLOCK_KINDS) return@repeat
                    // A confirm block counts as danger unless its tone is exactly "default", so a
                    // missing tone means danger. Input blocks are danger only for "danger".
                    add(when (kind) {
                        "actions" -> TyPanelBlock.Actions(
                            id = rowId,
                            label = item.optString("label").take(160),
                            items = actions(item.optJSONArray("items")),
                        )
                        "select" -> TyPanelBlock.Select(
                            id = rowId,
                            label = item.optString("label").take(160),
                            value = item.optString("value").take(400),
                            options = options(item.optJSONArray("options")),
                            disabled = item.optBoolean("disabled"),
                            placeholder = item.optString("placeholder").take(160),
                        )
                        "toggle" -> TyPanelBlock.Toggle(
                            id = rowId,
                            label = item.optString("label").take(160),
                            hint = item.optString("hint").take(400),
                            value = item.optBoolean("value"),
                            disabled = item.optBoolean("disabled"),
                        )
                        "input" -> TyPanelBlock.Input(
                            id = rowId,
                            label = item.optString("label").take(160),
                            value = item.optString("value").take(2_000),
                            placeholder = item.optString("placeholder").take(200),
                            confirmLabel = item.optString("confirmLabel").take(40).ifEmpty { "确定" },
                            multiline = item.optBoolean("multiline"),
                            danger = item.optString("tone") == "danger",
                        )
                        "confirm" -> TyPanelBlock.Confirm(
                            id = rowId,
                            label = item.optString("label").take(160),
                            message = item.optString("message").take(1_000),
                            confirmLabel = item.optString("confirmLabel").take(40).ifEmpty { "确定" },
                            cancelLabel = item.optString("cancelLabel").take(40).ifEmpty { "取消" },
                            danger = item.optString("tone") != "default",
                        )
                        else -> TyPanelBlock.Note(
                            id = rowId,
                            text = item.optString("text").take(2_000),
                            tone = item.optString("tone").ifEmpty { "muted" },
                        )
                    })
                }
            }
            val anchorJson = value.optJSONObject("anchor")
            // Missing revision becomes 0, enabled defaults to true, and an unknown kind becomes
            // "sheet". A heightFraction of 1.2 is clamped to 0.96, and NaN or infinity gives 0.86.
            return TyPanel(
                id = id,
                session = session,
                revision = value.optLong("revision"),
                enabled = value.optBoolean("enabled", true),
                kind = value.optString("kind").takeIf { it in PANEL_KINDS } ?: "sheet",
                title = value.optString("title").take(300),
                subtitle = value.optString("subtitle").take(600),
                busy = value.optBoolean("busy"),
                error = value.optString("error").take(1_000),
                heightFraction = value.optDouble("heightFraction", 0.86).let { raw ->
                    if (raw.isFinite()) raw.toFloat().coerceIn(0.25f, 0.96f) else 0.86f
                },
                anchor = anchorJson?.let {
                    // Each missing or non-finite coordinate becomes 0 independently. A missing
                    // anchor object gives TyPanelAnchor.Zero.
                    TyPanelAnchor(
                        x = finiteFloat(it, "x"),
                        y = finiteFloat(it, "y"),
                        w = finiteFloat(it, "w"),
                        h = finiteFloat(it, "h"),
                    )
                } ?: TyPanelAnchor.Zero,
                blocks = blocks,
            )
        }

        // Non-finite or missing values fall back to 0.
        private fun finiteFloat(o: JSONObject, key: String): Float {
            val raw = o.optDouble(key, 0.0)
            return if (raw.isFinite()) raw.toFloat() else 0f
        }

        private fun options(array: JSONArray?): List<TyPanelOption> {
            // Non-object entries still count toward the 200 cap. An empty label falls back to the
            // option's value.
            val count = minOf(array?.length() ?: 0, MAX_OPTIONS)
            return buildList {
                repeat(count) { index ->
                    val item = array?.optJSONObject(index) ?: return@repeat
                    add(
                        TyPanelOption(
                            value = item.optString("value").take(400),
                            label = item.optString("label").take(300).ifEmpty { item.optString("value").take(400) },
                        )
                    )
                }
            }
        }

        private fun actions(array: JSONArray?): List<TyPanelAction> {
            // Rows without an id are dropped but still count toward the 60 cap. Any tone other
            // than "danger" is normalized to "default".
            val count = minOf(array?.length() ?: 0, MAX_ACTION_ROWS)
            return buildList {
                repeat(count) { index ->
                    val item = array?.optJSONObject(index) ?: return@repeat
                    val id = item.optString("id").take(120)
                    if (id.isEmpty()) return@repeat
                    add(
                        TyPanelAction(
                            id = id,
                            label = item.optString("label").take(300),
                            hint = item.optString("hint").take(400),
                            icon = item.optString("icon").take(60),
                            tone = if (item.optString("tone") == "danger") "danger" else "default",
                            disabled = item.optBoolean("disabled"),
                            selected = item.optBoolean("selected"),
                            badge = item.optString("badge").take(80),
                        )
                    )
                }
            }
        }
    }
}
