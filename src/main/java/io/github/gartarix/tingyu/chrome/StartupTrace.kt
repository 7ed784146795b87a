/*
 * Collects startup phases as JSON entries stamped with milliseconds since process start, and
 * echoes each one to logcat. mark, detail and record all check enabled() first, which turns
 * recording off for good once the 3-second window or the 64-entry cap is passed. append checks the
 * cap again under the entries lock before adding. snapshot copies the list under the same lock for
 * export.
 */
package io.github.gartarix.tingyu.chrome

import android.os.SystemClock
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * 冷启动只记录前 3 秒内、最多 64 条关键阶段。
 * 超过窗口或达到上限后立即停止记录。
 */
object StartupTrace {

  private const val WINDOW_MS: Long = 3_000L
  private const val CAP: Int = 64

  // 先探测一次 SystemClock.elapsedRealtime()；不可用时退回 System.nanoTime() 换算的毫秒数。
  private val elapsed: () -> Long =
    if (runCatching { SystemClock.elapsedRealtime() }.isSuccess) {
      { SystemClock.elapsedRealtime() }
    } else {
      { System.nanoTime() / 1_000_000L }
    }

  // 取不到进程启动时间时，以初始化时刻作为窗口起点。
  private val origin: Long =
    runCatching { android.os.Process.getStartElapsedRealtime() }.getOrElse { elapsed() }

  private val entries = ArrayList<JSONObject>(CAP)
  @Volatile
  private var active: Boolean = true

  /** 仅在 3 秒/条数窗口内时返回 true；一旦判定过期即永久失活。 */
  fun enabled(): Boolean {
    if (!active) return false
    // Example: a call 3,001 ms after origin fails this check and disables tracing permanently.
    val withinWindow = (elapsed() - origin) <= WINDOW_MS
    // This size is read without the lock, so append checks the cap again while holding it.
    val withinCap = entries.size < CAP
    if (!withinWindow || !withinCap) {
      active = false
      return false
    }
    return true
  }

  /** 记录一个不带 detail 的节点。 */
  fun mark(phase: String) {
    if (!enabled()) return
    append(phase, detail = null)
  }

  /** 构造细节不得影响启动流程；block 抛错时仍记录节点及已写入的 detail。 */
  fun detail(phase: String, block: JSONObject.() -> Unit) {
    if (!enabled()) return
    val detail = JSONObject()
    runCatching { block(detail) }
    // Going through record means enabled() is checked again after block has run.
    record(phase, detail)
  }

  /** 记录节点及可选的 JSON detail。 */
  fun record(phase: String, detail: JSONObject?) {
    if (!enabled()) return
    append(phase, detail)
  }

  /** 写入一条记录并输出日志；detail 为 null 时不写入 detail 字段，出错时静默忽略。 */
  private fun append(phase: String, detail: JSONObject?) {
    val at = elapsed() - origin
    runCatching {
      val entry = JSONObject().put("at", at).put("phase", phase)
      if (detail != null) entry.put("detail", detail)
      synchronized(entries) {
        if (entries.size >= CAP) {
          active = false
          // This non-local return exits append itself, releasing the lock and skipping the log
          // line.
          return
        }
        entries.add(entry)
      }
      Log.i("TingyuStartup", "$at $phase ${detail ?: ""}")
    }
  }

  /** 返回当前记录的快照；出错时返回空 JSONObject。 */
  fun snapshot(): JSONObject = runCatching {
    JSONObject()
      .put("windowMs", WINDOW_MS)
      .put("cap", CAP)
      .put("processOriginElapsed", origin)
      .put("entries", synchronized(entries) { JSONArray(entries.toList()) })
      .put("note", "只覆盖进程启动后 ${WINDOW_MS / 1_000} 秒；at 是相对进程启动的毫秒数")
  }.getOrDefault(JSONObject())

  /** 只供测试重置同一进程窗口，禁止业务路径调用。 */
  internal fun resetForTest() {
    synchronized(entries) { entries.clear() }
    active = true
  }
}
