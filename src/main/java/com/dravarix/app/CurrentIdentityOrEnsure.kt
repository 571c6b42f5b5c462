/*
 * Returns the identity held in the Compose state, or one from ensureIdentity when that state is
 * null, without writing it back.
 */
package com.dravarix.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun currentIdentityOrEnsure(
    identityState: MutableState<DeviceIdentity?>,
    store: DeviceIdentityStore,
    api: PrimeViewApi,
    context: Context,
): DeviceIdentity {
    return identityState.value ?: ensureIdentity(store, api, context)
}
