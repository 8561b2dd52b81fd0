/*
 * Carries the signaling flag of a device; being a Boolean, it may also be null.
 */
package com.brarilix.southbound.functionblocks.signaling;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignalingDto implements BaseDto {
    private Boolean signaling;
}
