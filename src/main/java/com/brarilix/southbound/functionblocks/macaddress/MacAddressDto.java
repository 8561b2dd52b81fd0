/*
 * Carries one device MAC address; Lombok generates accessors, equality and both constructors.
 */
package com.brarilix.southbound.functionblocks.macaddress;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MacAddressDto implements BaseDto {
    String macAddress;
}
