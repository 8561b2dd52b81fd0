/*
 * Carries whether the device has unsaved changes; being a Boolean, it may also be null.
 */
package com.brarilix.southbound.functionblocks.saveconfig;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SaveConfigDto implements BaseDto {
    private Boolean unsavedChanges;
}
