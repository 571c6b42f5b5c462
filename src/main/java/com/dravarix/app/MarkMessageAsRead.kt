/*
 * Asks the API to mark one message read, ignoring any failure.
 */
package com.dravarix.app

fun markMessageAsRead(
    api: PrimeViewApi,
    identity: DeviceIdentity,
    message: PrimeViewMessage
) {
    runCatching { api.markMessageRead(identity, message.id) }
}
