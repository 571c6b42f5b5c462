/*
 * Sends one heartbeat for the playback session token through the API.
 */
package com.dravarix.app

internal fun sendHeartbeat(api: PrimeViewApi, identity: DeviceIdentity, token: String) {
    api.heartbeat(identity, token)
}
