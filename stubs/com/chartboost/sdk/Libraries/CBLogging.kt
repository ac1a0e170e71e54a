/* Stand-in for the Chartboost ad SDK's logging levels (see Chartboost.kt beside it). */
package com.chartboost.sdk.Libraries

object CBLogging {
    /**
     * Only ALL here; Chartboost defines more levels.
     */
    enum class Level { ALL }
}
