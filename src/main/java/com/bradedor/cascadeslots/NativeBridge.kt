package com.bradedor.cascadeslots

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.JavascriptInterface

import org.json.JSONArray

/**
 * JavaScript bridge surfaced as `window.SuperNovaNative` inside the game.
 *
 * Always called from inside the WebView thread pool; marshal to the main
 * thread before touching Android UI APIs.
 */
class NativeBridge(
    private val activity: MainActivity,
    private val vibrator: Vibrator?,
) {
    /**
     * JSON array of millisecond pulses, e.g. "[12, 0]". Ignored when
     * haptics are not allowed; an unparsable pattern falls back to a
     * single 12 ms pulse.
     */
    @JavascriptInterface
    fun vibrate(patternJson: String) {
        if (!activity.hapticsAllowed()) return
        // Devices without a vibrator skip haptics silently.
        val device = vibrator ?: return
        // Each parsed value is used as a segment duration in ms. For "[12, 0]", that is 12 ms and
        // then 0 ms.
        val timings = runCatching {
            JSONArray(patternJson).let { array ->
                LongArray(array.length()) { array.getLong(it) }
            }
        }.getOrNull() ?: longArrayOf(12L)
        // Every segment runs at amplitude 128 of 255.
        val amplitudes = IntArray(timings.size) { 128 }
        // -1 plays the waveform once, without repeating.
        device.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
    }

    @JavascriptInterface
    fun onPageVisible(visible: Boolean) {
        // Bridge calls arrive off the main thread, so the WebView is touched on the UI thread.
        activity.runOnUiThread { activity.onGameVisible(visible) }
    }

    @JavascriptInterface
    fun getAppVersion(): String {
        return "1.0.5"
    }

    companion object {
        fun from(activity: MainActivity): NativeBridge {
            // From API 31 the default vibrator comes from VibratorManager.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                activity.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                activity.getSystemService(Vibrator::class.java)
            }
            return NativeBridge(activity, vibrator)
        }
    }
}
