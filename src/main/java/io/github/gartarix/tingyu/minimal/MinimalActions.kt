/*
 * Defines the action names sent to the host together with a Double value, and the host has to
 * recognise the same strings. BridgeMinimalCommands maps each of its methods onto one of these
 * names. Several names, such as QUALITY_PICK, the EFFECTS_, LYRICS_ and LX_ entries, have no
 * method there, but BridgeToolActions.send passes any action name.
 */
package io.github.gartarix.tingyu.minimal

/**
 * Minimal 视图向 host 投递的指令动作名常量。
 */
object MinimalActions {
  // 瞬时动作
  const val TOGGLE = "toggle"
  const val PLAY = "play"
  const val PAUSE = "pause"
  const val PREVIOUS = "previous"
  const val NEXT = "next"
  const val SEEK = "seek"
  const val LOOP = "loop" // 循环模式切换（cycleMode）
  /**
   * QUEUE is sent by openQueue, which is separate from QUEUE_OPEN, the name requestQueue sends.
   */
  const val QUEUE = "queue"
  const val COLLAPSE = "collapse"
  const val LIKE = "like"
  // 工具抽屉动作
  const val DIAG_BADGE = "diagBadge"
  /**
   * notifyToolsOpened sends the page number as the value for this action.
   */
  const val TOOLS_OPEN = "toolsOpen"
  const val TOOLS_CLOSE = "toolsClose"
  // 队列动作
  const val QUEUE_OPEN = "queueOpen"
  const val QUEUE_CLOSE = "queueClose"
  const val QUEUE_PLAY = "queuePlay"
  const val QUEUE_REMOVE = "queueRemove"
  const val QUEUE_NEXT = "queueNext"
  const val QUEUE_END = "queueEnd"
  /**
   * 队列拖拽重排：value 编码为 `version * 1.0e8 + from * 10000 + to`。
   */
  const val QUEUE_REORDER = "queueReorder"
  // 按索引打开歌手
  const val ARTIST_OPEN = "artistOpen"

  // 面板外壳动作
  const val OPEN_STAGE = "openStage"
  const val AUDIO_QUALITY = "audioQuality"
  const val QUALITY_PICK = "qualityPick"
  const val AUDIO_EFFECTS = "audioEffects"
  const val EFFECTS_TOGGLE = "effectsToggle"
  const val EFFECTS_PRESET = "effectsPreset"
  const val EFFECTS_BAND = "effectsBand"
  const val EFFECTS_PARAM = "effectsParam"
  const val EFFECTS_RESET_CUSTOM = "effectsResetCustom"
  const val LYRICS_PANEL = "lyricsPanel"
  const val LYRICS_MATCH = "lyricsMatch"
  const val LYRICS_SOURCE = "lyricsSource"
  const val LYRICS_IMPORT = "lyricsImport"
  const val LYRICS_CLEAR_ONLINE = "lyricsClearOnline"
  const val LYRICS_OFFSET = "lyricsOffset"
  const val PLAYBACK_SETTINGS = "playbackSettings"
  /**
   * Sent by togglePlaybackMode with the value 0.0.
   */
  const val PLAYBACK_MODE = "playbackMode"
  const val LX_ACTIVATE = "lxActivate"
  const val LX_RESTORE = "lxRestore"
  const val LX_IMPORT = "lxImport"
  const val LX_TEST = "lxTest"
  const val LX_REMOVE = "lxRemove"
}
