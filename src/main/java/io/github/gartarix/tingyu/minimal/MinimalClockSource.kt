/*
 * Three possible clock sources, with NONE for the absent case.
 */
package io.github.gartarix.tingyu.minimal

enum class MinimalClockSource { ENGINE, BRIDGE, NONE }
