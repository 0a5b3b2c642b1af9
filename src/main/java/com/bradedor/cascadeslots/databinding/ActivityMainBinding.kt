/*
 * Inflates the main layout without a parent and wraps its root, which must be a WebView, as the
 * binding.
 */
package com.bradedor.cascadeslots.databinding

import android.view.LayoutInflater
import android.webkit.WebView

import com.bradedor.cascadeslots.R

/** View binding for `res/layout/activity_main.xml`, whose root is the WebView `gameView`. */
class ActivityMainBinding private constructor(
    val root: WebView,
    val gameView: WebView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false) as WebView
            // Root and game view are the same WebView instance.
            return ActivityMainBinding(root, root)
        }
    }
}
