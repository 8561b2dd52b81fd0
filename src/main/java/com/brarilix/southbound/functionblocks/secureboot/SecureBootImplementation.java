/*
 * Narrows Implementation to SecureBootDto for reading a device's secure boot state.
 */
package com.brarilix.southbound.functionblocks.secureboot;

import com.brarilix.southbound.functionblocks.Implementation;

public interface SecureBootImplementation extends Implementation<SecureBootDto> {
}
