/*
 * Carries one device serial number as a string; Lombok generates accessors, equality and both
 * constructors.
 */
package com.brarilix.southbound.functionblocks.serialnumber;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SerialNumberDto implements BaseDto {
    String serialNumber;
}
