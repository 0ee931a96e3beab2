package com.evsanor.xhh.ui

import androidx.compose.runtime.DisposableEffectResult
import com.evsanor.xhh.data.SponsorStore

/** Clears the sponsor store's update callback when the effect leaves composition. */
class SponsorOnDispose : DisposableEffectResult {
    override fun dispose() {
        // After disposal the store is left with no update callback at all.
        SponsorStore.onUpdate = null
    }
}
