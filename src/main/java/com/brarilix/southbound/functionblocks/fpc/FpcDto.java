/*
 * Carries a newPassword string as the data that FpcImplementation instances get and set.
 */
package com.brarilix.southbound.functionblocks.fpc;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FpcDto implements BaseDto {
    private String newPassword;
}
