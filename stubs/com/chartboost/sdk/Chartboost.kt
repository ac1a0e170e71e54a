/*
 * Stand-in for the Chartboost ad SDK, which Maven Central does not serve: it takes the game's calls and
 * shows no ad, so onBackPressed answers false (no ad is on screen to close).
 */
package com.chartboost.sdk

import android.content.Context
import com.chartboost.sdk.Libraries.CBLogging

object Chartboost {
    fun startWithAppId(context: Context, appId: String, appSignature: String) {}

    fun setLoggingLevel(level: CBLogging.Level) {}

    /**
     * Fetches nothing; Chartboost would preload an ad for that location.
     */
    fun cacheInterstitial(location: String) {}

    fun showInterstitial(location: String) {}

    fun onBackPressed(): Boolean = false
}
