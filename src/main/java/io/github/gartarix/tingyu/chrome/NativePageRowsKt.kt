/*
 * Looks up a process-wide row cache by key, section id and data key, and hands it the current
 * section after each committed composition.
 */
@file:JvmName("NativePageRowsKt")

package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember

private val retainedRows = NativeRowRetention()

@Composable
fun rememberNativeRows(key: String, section: NativePageSection): NativeRowsCache {
    val rows = remember(key, section.id, section.dataKey) { retainedRows.get("$key:${section.id}:${section.dataKey}") }
    SideEffect { rows.accept(section) }
    return rows
}
