/*
 * Names graphics probe modes, parses a stored name with A as the fallback, and decides which mode
 * changes are permitted.
 */
package io.github.gartarix.tingyu.chrome

internal enum class GraphicsProbeMode {
    A,
    B,
    C31,
    C_HW;

    companion object {
        fun parse(value: String?): GraphicsProbeMode =
            entries.firstOrNull { it.name == value } ?: A

        fun allowed(from: GraphicsProbeMode, to: GraphicsProbeMode): Boolean {
            // Only changes to or from A, or to the same mode, pass; C31 to C_HW is refused.
            return from == A || to == A || from == to
        }
    }
}
