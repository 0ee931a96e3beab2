/*
 * Runs when the connect screen's Compose effect is disposed. It detaches every callback this
 * screen set on the watch bridge, sponsor store and coordinator, releases the bridge and stops the
 * coordinator.
 */
package com.evsanor.xhh.ui

import androidx.compose.runtime.DisposableEffectResult
import com.evsanor.xhh.data.SparkCoordinator
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.watch.WatchBridge

internal class ConnectScreenDispose : DisposableEffectResult {
    override fun dispose() {
        WatchBridge.onStatus = null
        WatchBridge.onMessage = null
        WatchBridge.release()
        SparkCoordinator.stop()
        SparkCoordinator.onState = null
        SparkCoordinator.onQrToWatch = null
        SparkCoordinator.onQrImageUrl = null
        SparkCoordinator.onNeedVerifyCode = null
        SparkCoordinator.onQrSuccess = null
        SparkCoordinator.onDone = null
        // The sponsor listener is cleared too, so no update reaches the disposed screen.
        SponsorStore.onUpdate = null
    }
}
