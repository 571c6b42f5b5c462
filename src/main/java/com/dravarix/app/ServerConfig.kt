/*
 * Wraps the normalized API base address that ServerConfigStore loads, saves and resets.
 */
package com.dravarix.app

data class ServerConfig(
    val apiBaseUrl: String
)
