/*
 * Declares one string constant that is visible only within this file.
 */
package ixralix.app.qrcodescanner

/**
 * Being const, its value is inlined at compile time wherever it is referenced.
 */
private const val LOG_TAG = "5BN-QR"
