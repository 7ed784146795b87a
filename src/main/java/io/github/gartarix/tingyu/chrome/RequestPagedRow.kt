package io.github.gartarix.tingyu.chrome

internal suspend fun requestPagedRow(
    cache: NativeRowsCache,
    index: Int,
    page: NativePage,
    action: (String, String, Double) -> Unit,
    section: NativePageSection,
) {
    // Nothing is sent when the cache declines this index for the page's session.
    if (!cache.request(index, page.session)) return
    // Rows are requested in blocks of 100, starting at the block containing the index.
    val pageStart = (index / 100) * 100
    // For example, index 257 sends a start offset of 200.
    action(section.request, "", pageStart.toDouble())
}

internal suspend fun NativeRowsCache.load(page: NativePage, section: NativePageSection, index: Int, action: (String, String, Double) -> Unit) =
    requestPagedRow(this, index, page, action, section)
