/*
 * Bridges the sleep timer controller to Compose state: every reading the controller pushes or
 * returns goes through one listener, which rebuilds snapshot. observe registers that listener and
 * pulls a fresh reading; close unregisters it. start and cancel return success and set or clear
 * the error text.
 */
package io.github.gartarix.tingyu.chrome

import android.os.SystemClock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.getcapacitor.JSObject

import io.github.gartarix.tingyu.playback.SleepTimerController

import java.util.function.Consumer

internal class MiniSleepUi(private val timer: SleepTimerController) {
    var snapshot by mutableStateOf(MiniSleepSnapshot())
        private set
    var error by mutableStateOf("")
        private set

    /**
     * Stamps each reading with elapsedRealtime so countdowns measure from when it arrived.
     */
    private val listener = Consumer<JSObject> { value ->
        snapshot = MiniSleepSnapshot.from(value, SystemClock.elapsedRealtime())
    }

    fun observe() {
        timer.observe(listener)
        refresh()
    }

    fun close() {
        timer.unobserve(listener)
    }

    fun refresh() {
        timer.check()
        listener.accept(timer.snapshot())
    }

    fun clearError() {
        error = ""
    }

    fun start(mode: String, duration: Long): Boolean =
        try {
            listener.accept(timer.start(mode, duration))
            error = ""
            true
        } catch (e: Exception) {
            // Argument errors get the duration-range message; other failures show their own
            // message or a generic retry text.
            error = if (e is IllegalArgumentException) "请选择 1 分钟至 24 小时的时长"
                else e.message ?: "定时未设置，请稍后再试"
            false
        }

    fun cancel(): Boolean =
        try {
            listener.accept(timer.cancel("cancelled"))
            error = ""
            true
        } catch (e: Exception) {
            error = "取消失败，请稍后再试"
            false
        }
}
