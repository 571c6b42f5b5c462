/*
 * Fetches the favorites list for the identity currently in the shared holder.
 */
package com.dravarix.app

import kotlin.jvm.internal.Ref

suspend fun fetchFavorites(
    api: PrimeViewApi,
    currentIdentity: Ref.ObjectRef<DeviceIdentity>,
): List<PrimeViewFavorite> {
    return api.getFavorites(currentIdentity.element)
}
