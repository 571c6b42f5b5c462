/*
 * Persists, in private shared preferences, an installation id plus the secret and activation code
 * the backend issued; currentIdentity combines all three, save writes all three, and resetIdentity
 * drops only the backend pair.
 */
package com.dravarix.app

import android.content.Context
import java.util.UUID

/**
 * Keeps this installation's id (made once per install) and the identity the backend gave it.
 */
class DeviceIdentityStore(context: Context) {
    /**
     * The preference file name fixes where the values live; a different name would start from an
     * empty store and a new installation id.
     */
    private val preferences = context.getSharedPreferences("primeview_device_identity", Context.MODE_PRIVATE)

    /**
     * On first call generates a random UUID and stores it; apply writes to disk later but updates
     * the in-memory preferences at once, so the next call returns the same id.
     */
    fun installationId(): String =
        preferences.getString(KEY_INSTALLATION_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_INSTALLATION_ID, it).apply() }

    /**
     * Null unless both the secret and the activation code are stored; may create the installation
     * id as a side effect.
     */
    fun currentIdentity(): DeviceIdentity? {
        val secret = preferences.getString(KEY_DEVICE_SECRET, null) ?: return null
        val code = preferences.getString(KEY_ACTIVATION_CODE, null) ?: return null
        return DeviceIdentity(installationId(), secret, code)
    }

    /**
     * Also overwrites the installation id with the identity's own, so later installationId() calls
     * return that value.
     */
    fun save(identity: DeviceIdentity) {
        preferences.edit()
            .putString(KEY_INSTALLATION_ID, identity.installationId)
            .putString(KEY_DEVICE_SECRET, identity.deviceSecret)
            .putString(KEY_ACTIVATION_CODE, identity.activationCode)
            .apply()
    }

    /** Forgets the backend's identity; the installation id stays. */
    fun resetIdentity() {
        preferences.edit().remove(KEY_DEVICE_SECRET).remove(KEY_ACTIVATION_CODE).apply()
    }

    private companion object {
        const val KEY_INSTALLATION_ID = "installation_id"
        const val KEY_DEVICE_SECRET = "device_secret"
        const val KEY_ACTIVATION_CODE = "activation_code"
    }
}
