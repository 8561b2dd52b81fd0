/*
 * Wraps one SecureBootStatus, which has a NOT_SUPPORTED state besides enabled and disabled.
 */
package com.brarilix.southbound.functionblocks.secureboot;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SecureBootDto implements BaseDto {
    private SecureBootStatus secureBootStatus;
}
