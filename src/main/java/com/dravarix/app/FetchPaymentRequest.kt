/*
 * Asks the API to create a payment request for the holder's current identity.
 */
package com.dravarix.app

import kotlin.jvm.internal.Ref

suspend fun fetchPaymentRequest(
    api: PrimeViewApi,
    currentIdentity: Ref.ObjectRef<DeviceIdentity>,
): PaymentRequest {
    return api.createPaymentRequest(currentIdentity.element)
}
