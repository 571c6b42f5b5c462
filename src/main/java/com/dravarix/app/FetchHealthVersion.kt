/*
 * Returns the health version reported by a PrimeViewApi for the address.
 */
package com.dravarix.app

internal fun fetchHealthVersion(normalizedApi: String): String {
    return PrimeViewApi(normalizedApi).healthVersion()
}
