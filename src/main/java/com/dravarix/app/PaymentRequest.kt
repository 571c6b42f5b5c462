/*
 * Payment details from the backend: checkout address, QR image as a data URL, formatted total and
 * optional expiry.
 */
package com.dravarix.app

data class PaymentRequest(
    val checkoutEntryUrl: String,
    val qrDataUrl: String,
    val totalFormatted: String,
    val expiresAt: String?
)
