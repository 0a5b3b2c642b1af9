package com.bradedor.cascadeslots

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.bradedor.cascadeslots.tracking.AppsFlyerTracker

/**
 * Lightweight entry point for deep links.
 * Forwards the AppsFlyer attribution call, then hands off to [MainActivity]
 * in a fresh task.
 */
class DeepLinkEntryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Attribution runs before the hand-off, because this activity finishes within the same
        // onCreate.
        AppsFlyerTracker.handleDeepLink(this, intent)

        val main = Intent(this, MainActivity::class.java).apply {
            data = intent?.data
            // CLEAR_TASK only takes effect together with NEW_TASK; any existing game task is torn
            // down, so MainActivity starts again and reloads the game.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(main)
        // Finished at once, so it never stays on the back stack.
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        AppsFlyerTracker.handleDeepLink(this, intent)
    }
}
