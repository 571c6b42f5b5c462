/*
 * Holds a device's licence state with its activation code; only the two end dates may be null, and
 * three flags report access, payment need and content setup.
 */
package com.dravarix.app

data class DeviceBootstrap(
    val activationCode: String,
    val status: String,
    val licenseType: String,
    val trialEndsAt: String?,
    val licenseExpiresAt: String?,
    val canAccess: Boolean,
    val paymentRequired: Boolean,
    val contentConfigured: Boolean,
    val messages: List<PrimeViewMessage>
)
