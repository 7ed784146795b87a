/*
 * Holds page rows by absolute index across sections and tracks which 100-row blocks were
 * requested, per session.
 */
package io.github.gartarix.tingyu.chrome

class NativeRowsCache {
    private val rows = LinkedHashMap<Int, NativePageItem>()
    private val requested = LinkedHashSet<Int>()
    private var total = -1
    private var owner: String = ""

    fun accept(section: NativePageSection) {
        // A new total, or a different id at an already stored index, drops all rows and requests.
        val changed = total != section.total || section.items.withIndex().any { (offset, item) ->
            val absolute = section.offset + offset
            rows[absolute]?.id?.let { id -> id != item.id } == true
        }
        if (changed) {
            rows.clear()
            requested.clear()
            total = section.total
        }
        section.items.forEachIndexed { offset, item -> rows[section.offset + offset] = item }
        if (rows.size > 1200) {
            // Keeps rows from 500 before to 600 after the section offset; for offset 1000 that is
            // 500..1600.
            val outside = rows.keys.filterNot { it in (section.offset - 500)..(section.offset + 600) }
            outside.forEach {
                rows.remove(it)
                // Removing row 1234 frees block 1200, so that block may be requested again.
                requested.remove(it / 100 * 100)
            }
        }
    }

    fun get(section: NativePageSection, index: Int): NativePageItem? =
        section.items.getOrNull(index - section.offset) ?: rows[index]

    // Requests are tracked per block of 100 rows.
    fun request(index: Int, session: String = ""): Boolean {
        // A new session forgets earlier requests.
        if (owner != session) {
            owner = session
            requested.clear()
        }
        return requested.add(index / 100 * 100)
    }
}
