/*
 * Value object carrying a device's firmware version string, with Lombok generating constructors,
 * accessors, equals, hashCode and toString.
 */
package com.brarilix.southbound.functionblocks.firmwareversion;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class FirmwareVersionDto implements BaseDto {
    String firmwareVersion;
}
