/*
 * Compose effect result that, when disposed, puts an inline player's activity back into portrait
 * if it was left in fullscreen.
 */
package com.dravarix.app

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class OrientationRestoreEffect(
    private val isInline: Boolean,
    private val activity: Activity?,
    private val fullscreenState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity skips the reset.
        if (isInline && fullscreenState.value && activity != null) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
