package com.brarilix.southbound;

/**
 * The kinds of failure that a SouthboundException reports.
 */
public enum ErrorKey {
  BAD_ARGUMENT,
  NOT_SUPPORTED,
  NOT_IMPLEMENTED,
  UNAUTHORIZED,
  TIMEOUT,
  SQL,
  DEVICE_ERROR,
  FAILED,
  BUSY,
  REBOOT_FAILED,
  ALLOW_UNSIGNED_FIRMWARE_FAILED
}
