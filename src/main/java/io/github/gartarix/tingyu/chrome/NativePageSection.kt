/*
 * Holds one page section as an immutable value: its title, layout, items, text-input fields,
 * paging counters and playback or selection state, so any change means building a new instance,
 * for example with copy().
 */
package io.github.gartarix.tingyu.chrome

/**
 * Every field from dataKey on has a default (empty strings, false, activeIndex -1, locateRevision
 * 0), so callers can leave them out.
 */
data class NativePageSection(
    val id: String,
    val title: String,
    val layout: String,
    val items: List<NativePageItem>,
    val text: String,
    val value: String,
    val placeholder: String,
    val action: String,
    val submit: String,
    val more: String,
    val moreLabel: String,
    val busy: Boolean,
    val total: Int,
    val offset: Int,
    val request: String,
    val dataKey: String = "",
    val image: String = "",
    val description: String = "",
    val creator: String = "",
    val creatorImage: String = "",
    val activeKey: String = "",
    val playing: Boolean = false,
    val activeIndex: Int = -1,
    val locateRevision: Long = 0L,
    val expanded: Boolean = false,
    val pendingKey: String = "",
)
