package io.github.gartarix.tingyu.chrome

/** Sizing constants for native pages. */
object NativePageDesign {
    const val HomeInset = 22f
    const val DirectoryRow = 66
    const val LibraryFilter = 40
    const val DirectoryArt = 50
    const val SearchField = 46
    const val SettingsRowTitle = 13
    const val SettingsGroupTitle = 13

    /** Home's responsive hero width, capped at 440. */
    fun heroWidth(viewportWidth: Float, expandedRail: Boolean, compactHeight: Boolean): Float =
        if (compactHeight) 440f else (viewportWidth * if (expandedRail) 0.46f else 0.73f).coerceAtMost(440f)

    fun heroHeight(width: Float, compactHeight: Boolean): Float =
        if (compactHeight) 240f else width * 6f / 7f

    /** Compact insets are 22 on each side; the card takes 29% of the remaining width. */
    fun recentWidth(viewportWidth: Float, expandedRail: Boolean): Float =
        if (expandedRail) 150f else (viewportWidth - 44f) * 0.29f
}
