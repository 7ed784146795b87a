/*
 * Lists five glyph constants with no attached data or behavior.
 */
package io.github.gartarix.tingyu.minimal.ui

internal enum class MenuGlyph { AudioLines, Sliders, Captions, Queue, Tune }
