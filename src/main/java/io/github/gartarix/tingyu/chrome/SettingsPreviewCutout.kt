package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** 提供当前的预览镂空登记表;未提供时为 null。 */
internal val LocalSettingsPreviewCutouts = staticCompositionLocalOf<SettingsPreviewCutouts?> { null }
