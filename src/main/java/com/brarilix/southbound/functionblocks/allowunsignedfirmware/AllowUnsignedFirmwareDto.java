/*
 * Carries the single boolean allowUnsignedFirmware as the data that this function reads and
 * writes.
 */
package com.brarilix.southbound.functionblocks.allowunsignedfirmware;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AllowUnsignedFirmwareDto implements BaseDto {
    private boolean allowUnsignedFirmware;
}
