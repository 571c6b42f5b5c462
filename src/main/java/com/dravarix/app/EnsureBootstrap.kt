/*
 * Discards the stored identity, obtains a fresh one, places it in the shared holder, then requests
 * bootstrap data with it.
 */
package com.dravarix.app

import android.content.Context
import kotlin.jvm.internal.Ref

suspend fun ensureBootstrap(
    identityStore: DeviceIdentityStore,
    currentIdentity: Ref.ObjectRef<DeviceIdentity>,
    api: PrimeViewApi,
    context: Context,
): DeviceBootstrap {
    identityStore.resetIdentity()
    // The holder is updated before the bootstrap call, so callers sharing it see the new identity
    // even if bootstrap throws.
    currentIdentity.element = ensureIdentity(identityStore, api, context)
    return api.bootstrap(currentIdentity.element)
}
