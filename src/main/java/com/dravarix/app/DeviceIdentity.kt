/*
 * Groups three non-null strings for one installation: its id, its secret and its activation code.
 */
package com.dravarix.app

data class DeviceIdentity(
    val installationId: String,
    val deviceSecret: String,
    val activationCode: String
)
