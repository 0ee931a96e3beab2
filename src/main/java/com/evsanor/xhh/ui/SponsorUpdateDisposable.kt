/*
 * Clears the shared SponsorStore update callback when the effect that returned this object is
 * disposed.
 */
package com.evsanor.xhh.ui

import androidx.compose.runtime.DisposableEffectResult

import com.evsanor.xhh.data.SponsorStore

/** 释放时清除 [SponsorStore.onUpdate] */
internal class SponsorUpdateDisposable : DisposableEffectResult {

    override fun dispose() {
        SponsorStore.onUpdate = null
    }
}
