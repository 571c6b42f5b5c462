/*
 * Returns the stored device identity, or registers this installation with the backend on the IO
 * dispatcher and saves what comes back.
 */
package com.dravarix.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The stored identity, or a new one registered for this installation and stored.
 */
suspend fun ensureIdentity(store: DeviceIdentityStore, api: PrimeViewApi, context: Context): DeviceIdentity =
    store.currentIdentity() ?: withContext(Dispatchers.IO) {
        // Only the first element of register's result is kept; if register throws, nothing is
        // saved.
        api.register(context, store.installationId()).first
    }.also { store.save(it) }
