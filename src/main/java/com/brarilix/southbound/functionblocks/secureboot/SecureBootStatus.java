/*
 * The three secure boot states that a SecureBootDto can report.
 */
package com.brarilix.southbound.functionblocks.secureboot;

public enum SecureBootStatus {
    ENABLED, DISABLED, NOT_SUPPORTED
}
