/*
 * Requests bootstrap data for whatever identity the shared holder contains at call time.
 */
package com.dravarix.app

import kotlin.jvm.internal.Ref

suspend fun fetchBootstrap(
    api: PrimeViewApi,
    currentIdentity: Ref.ObjectRef<DeviceIdentity>,
): DeviceBootstrap {
    return api.bootstrap(currentIdentity.element)
}
