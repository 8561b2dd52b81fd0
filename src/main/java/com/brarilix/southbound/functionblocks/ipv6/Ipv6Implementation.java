/*
 * Narrows Implementation to Ipv6ListDto, so one call handles all addresses.
 */
package com.brarilix.southbound.functionblocks.ipv6;

import com.brarilix.southbound.functionblocks.Implementation;

public interface Ipv6Implementation extends Implementation<Ipv6ListDto> {
}
