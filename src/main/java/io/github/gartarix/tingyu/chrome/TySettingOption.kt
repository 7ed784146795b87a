/*
 * Holds one choice: stored value, shown label, enabled unless disabled.
 */
package io.github.gartarix.tingyu.chrome

data class TySettingOption(
    val value: String,
    val label: String,
    val disabled: Boolean = false,
)
