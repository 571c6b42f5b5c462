/*
 * Names five app stages: loading, activation, payment, content and connection error.
 */
package com.dravarix.app

enum class AppStage {
    LOADING,
    ACTIVATION,
    PAYMENT,
    CONTENT,
    CONNECTION_ERROR
}
