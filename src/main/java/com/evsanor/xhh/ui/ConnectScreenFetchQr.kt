/*
 * Loads the QR bitmap at the given URL into Compose state.
 */
package com.evsanor.xhh.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.evsanor.xhh.data.SparkCoordinator

internal suspend fun fetchQr(url: String, qrBitmap: MutableState<Bitmap?>) {
    // A null result keeps whatever bitmap was shown before.
    SparkCoordinator.fetchQrBitmap(url)?.let { qrBitmap.value = it }
}
