/*
 * Robolectric tests call the NativeBridge that MainActivity registers as the SuperNovaNative
 * JavaScript interface and check its haptics, page-visibility and version methods. Vibration is
 * checked by comparing the segments recorded in ShadowVibrator's static field with a waveform
 * built at amplitude 128, so timings and amplitude are checked together.
 */
package com.bradedor.cascadeslots

import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    /**
     * Lazy, so the activity is launched only by the tests that use it; the visibility test builds
     * its own activity.
     */
    private val game by lazy { launch() }
    private val bridge by lazy { shadowOf(game.gameView).getJavascriptInterface("SuperNovaNative") as NativeBridge }

    /** The segments of the last waveform that the vibrator played. */
    private fun playedSegments() = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments")
        .apply { isAccessible = true }.get(null)

    /**
     * Expected segments: every timing at amplitude 128, with repeat -1 meaning the pattern plays
     * once.
     */
    private fun waveform(timings: LongArray) =
        (VibrationEffect.createWaveform(timings, IntArray(timings.size) { 128 }, -1) as VibrationEffect.Composed).segments

    @Test
    fun vibratePlaysPatternOnceAtAmplitude128() {
        bridge.vibrate("[12, 0]")
        assertEquals(waveform(longArrayOf(12, 0)), playedSegments())
        assertEquals(-1, shadowOf(game.get().getSystemService(Vibrator::class.java)).repeat)
    }

    @Test
    fun unparsablePatternPlaysSinglePulse() {
        // A pattern that is not JSON falls back to a single 12 ms pulse.
        bridge.vibrate("not json")
        assertEquals(waveform(longArrayOf(12)), playedSegments())
    }

    @Test
    fun noVibratorSkipsHaptics() {
        // With a null vibrator nothing may be recorded, so the shadow's segment list stays empty.
        NativeBridge(game.get(), null).vibrate("[12, 0]")
        assertEquals(emptyList<Any>(), playedSegments())
    }

    @Test
    fun pageVisibilityPausesAndResumesWebViewOnUiThread() {
        val view = shadowOf(Robolectric.buildActivity(MainActivity::class.java).create().gameView)
        val bridge = view.getJavascriptInterface("SuperNovaNative") as NativeBridge
        // Called from a background thread, the pause must not happen at once; it is expected only
        // after the main looper runs, which shows the work is posted to the UI thread.
        thread { bridge.onPageVisible(false) }.join()
        assertFalse(view.wasOnPauseCalled())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(view.wasOnPauseCalled())
        // Called on the main thread, the resume is expected without idling the looper.
        bridge.onPageVisible(true)
        assertTrue(view.wasOnResumeCalled())
    }

    @Test
    fun appVersionMatchesManifest() {
        val app = RuntimeEnvironment.getApplication()
        // Pinned both to the literal and to the installed package's versionName, so the two must
        // change together.
        assertEquals("1.0.5", bridge.getAppVersion())
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName, bridge.getAppVersion())
    }
}
