/*
 * Names the phone's three sections, each with a fixed label string.
 */
package com.dravarix.app.ui.app

enum class PhoneSection(val label: String) {
    CHANNELS("Canale"),
    MOVIES("Filme"),
    SERIES("Seriale"),
}
