package io.github.gartarix.tingyu.chrome

/**
 * Trailing fields default to empty, so items without track details can leave them out.
 */
data class NativePageItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val image: String,
    val action: String,
    val secondary: String,
    val secondaryLabel: String,
    val disabled: Boolean,
    val selected: Boolean,
    val number: String = "",
    val duration: String = "",
    val audioSpecs: List<String> = emptyList(),
    val audioSpecsLabel: String = ""
)

/** Hero button label: the item's secondary label, else the hero rail's default pill text. */
val NativePageItem.summary: String
    get() = secondaryLabel.ifBlank { if (disabled) "暂不可用" else "立即播放" }
