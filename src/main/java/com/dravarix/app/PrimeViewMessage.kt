/*
 * Holds one in-app message with an optional image and button, plus dismissible and read flags.
 */
package com.dravarix.app

data class PrimeViewMessage(
    val id: String,
    val title: String,
    val body: String,
    val imageUrl: String?,
    val buttonLabel: String?,
    val buttonUrl: String?,
    val dismissible: Boolean,
    val read: Boolean
)
