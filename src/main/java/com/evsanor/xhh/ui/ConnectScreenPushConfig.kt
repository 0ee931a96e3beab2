/*
 * Suspending wrapper that only forwards to pushConfigToWatch.
 */
package com.evsanor.xhh.ui

internal suspend fun pushConfig() {
    pushConfigToWatch()
}
