/*
 * Holds one settings entry as immutable data, with free-form string kind and input type plus a
 * list of choices.
 */
package io.github.gartarix.tingyu.chrome

/**
 * Only inputType and immediate have defaults, "text" and false; every other field must be given.
 */
data class TySettingNode(
    val id: String,
    val kind: String,
    val title: String,
    val hint: String,
    val value: String,
    val icon: String,
    val disabled: Boolean,
    val detail: String,
    val min: Float,
    val max: Float,
    val step: Float,
    val unit: String,
    val placeholder: String,
    val confirmLabel: String,
    val multiline: Boolean,
    val options: List<TySettingOption>,
    val action: String,
    val inputType: String = "text",
    val immediate: Boolean = false,
)
