/*
 * Loads one content section by passing straight through to loadContentSection.
 */
package com.dravarix.app

suspend fun loadSection(
    api: PrimeViewApi,
    identity: DeviceIdentity,
    section: ContentSection,
): List<ContentItem> {
    return loadContentSection(api, identity, section)
}
