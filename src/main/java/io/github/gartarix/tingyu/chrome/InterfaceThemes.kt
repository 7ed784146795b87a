/*
 * Maps a theme id and a light or dark choice to fixed colour palettes, background gradient sets
 * and launch style resources. Each public lookup first passes the id through resolve, so any id
 * other than "classic" or "glacier", null included, gets the classic data. A palette is one flat
 * list of colours that callers read by position. Entries at the same position in the four palettes
 * appear to fill the same role, so a glacier palette can replace a classic one without any change
 * to the caller. Nothing here is mutable, and the lookups can be called in any order.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.ui.graphics.Color
import io.github.gartarix.tingyu.R

/**
 * Holds every palette as a private list and hands out only whole lists, so callers never build or
 * change a palette themselves.
 */
object InterfaceThemes {
  /**
   * Each Color(Long) literal is in 0xAARRGGBB form, so the first byte is alpha: 0xFF is opaque,
   * and smaller values such as 0x18 give faint tints. Calling .copy(alpha = …) sets the alpha on
   * top of an opaque base. The position of an entry is its meaning, so entries must stay in line
   * with the other three palettes: inserting or removing one shifts every later role.
   */
  private val glacier_light = listOf(Color(0xFF172A38), Color(0xFF526C80), Color(0xFF496B83), Color(0xFF526C80), Color(0xFFF5F9FC), Color(0xCCF5F9FC), Color(0x18526C80), Color(0x38526C80), Color(0x26526C80), Color(0x20496B83), Color(0x88496B83), Color(0x66496B83), Color(0xFF496B83), Color(0xFFF5F9FC), Color(0xE6F5F9FC), Color(0xFFF5F9FC), Color(0x1F526C80), Color(0xFF496B83), Color(0x18526C80), Color(0x20496B83), Color(0x26526C80), Color(0xFFE3ECF5), Color(0x20496B83), Color(0x59F5F9FC), Color(0x2E526C80), Color(0x20496B83), Color(0xFF526C80), Color(0x66496B83), Color(0xCCF5F9FC), Color(0x38526C80), Color(0x38526C80), Color(0x38526C80), Color(0xFF526C80), Color(0xFF526C80), Color(0x26526C80), Color(0x20496B83), Color(0x66496B83), Color(0xFF172A38), Color(0xFF496B83), Color(0xFFFFFFFF), Color(0xFFF5F9FC), Color(0x18526C80), Color(0x88496B83), Color(0x38526C80), Color(0xFF526C80), Color(0x26526C80), Color(0xFF172A38), Color(0x18526C80), Color(0xFF526C80), Color(0xFF526C80), Color(0xFF526C80), Color(0xFF172A38), Color(0xFF526C80), Color(0xFF496B83), Color(0xFFE3ECF5), Color(0xFFFFFFFF), Color(0x33F5F9FC), Color(0xB8F5F9FC), Color(0x38526C80), Color(0xFFAC343D), Color(0xFFF5F9FC), Color(0x1F526C80), Color(0xFF172A38), Color(0xFFF5F9FC), Color(0xFFF5F9FC).copy(alpha = 0.62f), Color(0xFF172A38), Color(0xFF526C80), Color(0xFF496B83), Color(0xFF526C80).copy(alpha = 0.1f), Color(0xFFAC343D), Color(0xFFF0F6FB).copy(alpha = 0.4f), Color(0xFFF0F6FB).copy(alpha = 0.46f), Color(0xFFF0F6FB), Color(0xFFFFFFFF), Color(0xFFFFFFFF), Color(0xFF172A38), Color(0xFF526C80), Color(0xFF496B83), Color(0xFF788B9C), Color(0x55142D42), Color(0xFF172A38), Color(0xFFFFFFFF), Color(0xFFF5F9FC), Color(0xFF172A38), Color(0xFF526C80), Color(0xFF172A38).copy(alpha = 0.07f), Color(0xFFAC343D), Color(0xFF496B83), Color(0xFF142D42))
  /**
   * Holds five gradients, each with the same two stops. The count of five should match the other
   * gradient sets, because callers may pick a gradient by position.
   */
  private val glacier_lightGradients = listOf(listOf(Color(0xFFE3ECF5), Color(0xFFF1F6FA)), listOf(Color(0xFFE3ECF5), Color(0xFFF1F6FA)), listOf(Color(0xFFE3ECF5), Color(0xFFF1F6FA)), listOf(Color(0xFFE3ECF5), Color(0xFFF1F6FA)), listOf(Color(0xFFE3ECF5), Color(0xFFF1F6FA)))
  /**
   * Shares its positions with glacier_light, and colors returns it when light is false. Editing
   * one slot in only one of the two palettes changes that role in a single mode.
   */
  private val glacier_dark = listOf(Color(0xFFE8F1F9), Color(0xFFA2BBCD), Color(0xFF9FC6E3), Color(0xFFA2BBCD), Color(0xFF202E40), Color(0x33202E40), Color(0x08A2BBCD), Color(0x1FA2BBCD), Color(0x0EA2BBCD), Color(0x2E9FC6E3), Color(0x779FC6E3), Color(0x709FC6E3), Color(0xFF9FC6E3), Color(0xFF202E40), Color(0xF0202E40), Color(0xFF1B293A), Color(0x29A2BBCD), Color(0xFF9FC6E3), Color(0x0AA2BBCD), Color(0x249FC6E3), Color(0x09A2BBCD), Color(0xE6101A28), Color(0x2C9FC6E3), Color(0x3A202E40), Color(0x14A2BBCD), Color(0x3D9FC6E3), Color(0xFFA2BBCD), Color(0x389FC6E3), Color(0xDB202E40), Color(0x10A2BBCD), Color(0x14A2BBCD), Color(0x18A2BBCD), Color(0xFFA2BBCD), Color(0xFFA2BBCD), Color(0x1FA2BBCD), Color(0x1A9FC6E3), Color(0x409FC6E3), Color(0xFFE8F1F9), Color(0xFF9FC6E3), Color(0xFF102031), Color(0xFF202E40), Color(0x1AA2BBCD), Color(0x339FC6E3), Color(0x12A2BBCD), Color(0xFFA2BBCD), Color(0x0CA2BBCD), Color(0xFFE8F1F9), Color(0x0CA2BBCD), Color(0xFFA2BBCD), Color(0xFFA2BBCD), Color(0xFFA2BBCD), Color(0xFFE8F1F9), Color(0xFFA2BBCD), Color(0xFF9FC6E3), Color(0xFF101A28), Color(0xFF102031), Color(0x4D1B293A), Color(0xA11B293A), Color(0xFFA2BBCD).copy(alpha = 0.23f), Color(0xFFFFADB5), Color(0xFF1B293A), Color(0x33A2BBCD), Color(0xFFE8F1F9), Color(0xFF1B293A), Color(0xFF202E40).copy(alpha = 0.055f), Color(0xFFE8F1F9), Color(0xFFA2BBCD), Color(0xFF9FC6E3), Color(0xFFA2BBCD).copy(alpha = 0.09f), Color(0xFFFFADB5), Color(0xFF182639).copy(alpha = 0.4f), Color(0xFF182639).copy(alpha = 0.46f), Color(0xFF182639), Color(0xFFE8F1F9), Color(0xFF102031), Color(0xFFE8F1F9), Color(0xFFA2BBCD), Color(0xFF9FC6E3), Color(0xFF738A9F), Color(0x88000711), Color(0xFFE8F1F9), Color(0xFF102031), Color(0xFF1B293A), Color(0xFFE8F1F9), Color(0xFFA2BBCD), Color(0xFFE8F1F9).copy(alpha = 0.08f), Color(0xFFFFADB5), Color(0xFF9FC6E3), Color(0xFF000711))
  /**
   * Holds five gradients for glacier in dark mode. As in the light set, all five are the same
   * two-stop gradient.
   */
  private val glacier_darkGradients = listOf(listOf(Color(0xFF101A28), Color(0xFF0C1420)), listOf(Color(0xFF101A28), Color(0xFF0C1420)), listOf(Color(0xFF101A28), Color(0xFF0C1420)), listOf(Color(0xFF101A28), Color(0xFF0C1420)), listOf(Color(0xFF101A28), Color(0xFF0C1420)))
  /**
   * Serves as the fallback light palette, because resolve maps unknown ids to classic. Its slot
   * order must match glacier_light for the same role to draw correctly in both themes.
   */
  private val classic_light = listOf(Color(0xFF213E34), Color(0xFF496357), Color(0xFF246E55), Color(0xFF486153), Color(0xFFE3EBE2), Color(0xCCE9F0E8), Color(0x18315D43), Color(0x38315D43), Color(0x26315D43), Color(0x20327856), Color(0x88246E55), Color(0x66327856), Color(0xFF9BD9BC), Color(0xFFD2E6D7), Color(0xE6E3EBE2), Color(0xFFF1F4ED), Color(0x1F1B2A22), Color(0xFF246E55), Color(0x18315D43), Color(0x20327856), Color(0x26315D43), Color(0xFFF4F5EE), Color(0x20327856), Color(0x59D7EADC), Color(0x2E93BBA0), Color(0x20327856), Color(0xFF496357), Color(0x66327856), Color(0xCCE9F0E8), Color(0x38315D43), Color(0x38315D43), Color(0x38315D43), Color(0xFF496357), Color(0xFF496357), Color(0x26315D43), Color(0x20327856), Color(0x66327856), Color(0xFF213E34), Color(0xFF246E55), Color(0xFFF1F4ED), Color(0xFFE3EBE2), Color(0x18315D43), Color(0x88246E55), Color(0x38315D43), Color(0xFF496357), Color(0x26315D43), Color(0xFF213E34), Color(0x18315D43), Color(0xFF486153), Color(0xFF496357), Color(0xFF496357), Color(0xFF122E24), Color(0xFF173629), Color(0xFF0A3020), Color(0xFFF4F5EE), Color(0xFF04231B), Color(0x33F1F4ED), Color(0xB8F1F4ED), Color(0x38315D43), Color(0xFFA13F35), Color(0xFFF6FAF7), Color(0x1F0C2A20), Color(0xFF122019), Color(0xFFF7FAF8), Color(0xFFFFFFFF).copy(alpha = 0.62f), Color(0xFF10231D), Color(0xFF5C7268), Color(0xFF0F6B4F), Color(0xFF10231D).copy(alpha = 0.1f), Color(0xFFB3261E), Color(0xFFFAFAFA).copy(alpha = 0.4f), Color(0xFFF7F7F7).copy(alpha = 0.46f), Color(0xFFF7F8F8), Color(0xFFFFFFFF), Color(0xFFFFFFFF), Color(0xFF11201B), Color(0xFF5B6F66), Color(0xFF2F7A63), Color(0xFF82958B), Color(0x5520382B), Color(0xFF213E34), Color(0xFFFFFFFF), Color(0xFFF7F5EC), Color(0xFF22322A), Color(0xFF8A9389), Color(0xFF10231D).copy(alpha = 0.07f), Color(0xFFD06A5A), Color(0xFF9FE0C4), Color(0xFF000000))
  /**
   * The first four gradients have three stops and the fifth has two. Any code that reads these
   * lists must handle gradients with different stop counts instead of assuming a fixed length.
   */
  private val classic_lightGradients = listOf(listOf(Color(0xFFE3EDE2), Color(0xFFF0F3EA), Color(0xFFF4F5EE)), listOf(Color(0xFFE3EDE2), Color(0xFFF0F3EA), Color(0xFFF4F5EE)), listOf(Color(0xFFE3EDE2), Color(0xFFF0F3EA), Color(0xFFF4F5EE)), listOf(Color(0xFFE3EDE2), Color(0xFFF0F3EA), Color(0xFFF4F5EE)), listOf(Color(0xFFF4F8F5), Color(0xFFE9F0EB)))
  /**
   * Serves as the fallback dark palette for unknown ids. It also keeps the shared slot order, so
   * the same position means the same role here as in classic_light.
   */
  private val classic_dark = listOf(Color(0xFFF4F7F5), Color(0xFFA2B6AC), Color(0xFF9FE0C4), Color(0xFFA2B6AC), Color(0xFF14211E), Color(0x3323493B), Color(0x08FFFFFF), Color(0x1FA5CDB9), Color(0x0EFFFFFF), Color(0x2E9FE0C4), Color(0x7791DBBD), Color(0x709FE0C4), Color(0xFF7EE0C2), Color(0xFF23493B), Color(0xF0183029), Color(0xFF061D16), Color(0x29FFFFFF), Color(0xFF7EE0C2), Color(0x0AB7E6D3), Color(0x247EE0C2), Color(0x09C7E4D5), Color(0xE6102D25), Color(0x2C6BC8A7), Color(0x3A17352A), Color(0x14FFFFFF), Color(0x3D9FE0C4), Color(0xFFF1F5F2), Color(0x38FFFFFF), Color(0xDB14241F), Color(0x10FFFFFF), Color(0x14C6E6D6), Color(0x18FFFFFF), Color(0xFFB5C3BD), Color(0xFFB4C9BF), Color(0x1FA5CDB9), Color(0x1A74D9BA), Color(0x4074D9BA), Color(0xFF74D9BA), Color(0xFF74D9BA), Color(0xFF103327), Color(0xFF40584D), Color(0x1AFFFFFF), Color(0x3391DBBD), Color(0x12FFFFFF), Color(0xFFACBFB6), Color(0x0CA5CDB9), Color(0xFFE8F4ED), Color(0x0CA6D7BF), Color(0xFFD2E3DA), Color(0xFF9EB3AA), Color(0xFFC7D7CE), Color(0xFFF4F7F5), Color(0xFFA2B6AC), Color(0xFF9FE0C4), Color(0xFF102D25), Color(0xFF04231B), Color(0x4D303B36), Color(0xA1303B36), Color(0xFFFFFFFF).copy(alpha = 0.23f), Color(0xFFFFB6A6), Color(0xFF16221E), Color(0x33FFFFFF), Color(0xFFE9F2EC), Color(0xFF0E1A17), Color(0xFFFFFFFF).copy(alpha = 0.055f), Color(0xFFECF3EF), Color(0xFF8FA69C), Color(0xFF7FE3C0), Color(0xFFFFFFFF).copy(alpha = 0.09f), Color(0xFFFF8A80), Color(0xFF121212).copy(alpha = 0.4f), Color(0xFF141414).copy(alpha = 0.46f), Color(0xFF0E1210), Color(0xFFFFFFFF), Color(0xFFFFFFFF), Color(0xFFF2F8F4), Color(0xFF9FB3AA), Color(0xFF6DBDAD), Color(0xFF5C6F66), Color(0x88000000), Color(0xFFFFFFFF), Color(0xFFFFFFFF), Color(0xFFF7F5EC), Color(0xFF22322A), Color(0xFF8A9389), Color(0xFFFFFFFF).copy(alpha = 0.08f), Color(0xFFD06A5A), Color(0xFF9FE0C4), Color(0xFF000000))
  /**
   * The stop counts are 3, 3, 2, 3 and 2, and the five gradients all differ, unlike the glacier
   * sets where every gradient is the same.
   */
  private val classic_darkGradients = listOf(listOf(Color(0xFF03221A), Color(0xFF03130E), Color(0xFF031812)), listOf(Color(0xFF061D16), Color(0xFF02120E), Color(0xFF041A13)), listOf(Color(0xFF05170F), Color(0xFF03110C)), listOf(Color(0xFF102D25), Color(0xFF010E0D), Color(0xFF010D0C)), listOf(Color(0xFF0C1A16), Color(0xFF050F0C)))

  // Unknown or null ids fall back to the classic theme.
  fun resolve(id: String?): String = if (id in setOf("classic", "glacier")) id!! else "classic"

  /**
   * Builds a key from the resolved id and the raw mode, then turns it into a launch style resource
   * id. Only id passes through resolve, so mode must be exactly "light", "dark" or "system", with
   * case counting. For example, ("glacier", "Light") builds "glacier_Light", which matches no
   * branch.
   */
  fun launchTheme(id: String, mode: String): Int {
    // A key that matches no branch goes to the classic dark style, even when the id was glacier.
    // For example, ("glacier", "auto") returns InterfaceLaunch_classic_Dark, not a glacier style.
    return when (resolve(id) + "_" + mode) {
      "classic_light" -> R.style.InterfaceLaunch_classic_Light
      "classic_dark" -> R.style.InterfaceLaunch_classic_Dark
      "classic_system" -> R.style.InterfaceLaunch_classic_System
      "glacier_light" -> R.style.InterfaceLaunch_glacier_Light
      "glacier_dark" -> R.style.InterfaceLaunch_glacier_Dark
      "glacier_system" -> R.style.InterfaceLaunch_glacier_System
      else -> R.style.InterfaceLaunch_classic_Dark
    }
  }

  /**
   * Picks a palette with two checks: first whether the resolved id is glacier, then the light
   * flag. ("glacier", false) returns glacier_dark, and ("unknown", true) resolves to classic and
   * returns classic_light. The return value is the stored list itself, so repeated calls with the
   * same arguments give back the same instance.
   */
  fun colors(id: String, light: Boolean): List<Color> {
    return if (resolve(id) == "glacier") if (light) glacier_light else glacier_dark else if (light) classic_light else classic_dark
  }

  /**
   * Uses the same selection as colors, so for any given arguments the gradient set belongs to the
   * same theme and mode as the palette. ("x", false), for example, returns classic_darkGradients.
   */
  fun gradients(id: String, light: Boolean): List<List<Color>> {
    return if (resolve(id) == "glacier") if (light) glacier_lightGradients else glacier_darkGradients else if (light) classic_lightGradients else classic_darkGradients
  }
}
