/*
 * Runs authenticateXui before loading the LIVE section with the holder's identity, so an exception
 * from authentication skips the load.
 */
package com.dravarix.app

import kotlin.jvm.internal.Ref

suspend fun loadCatalog(
    api: PrimeViewApi,
    currentIdentity: Ref.ObjectRef<DeviceIdentity>,
): List<ContentItem> {
    authenticateXui(api, currentIdentity.element)
    return loadContentSection(api, currentIdentity.element, ContentSection.LIVE)
}
