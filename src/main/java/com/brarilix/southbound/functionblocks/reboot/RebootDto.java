package com.brarilix.southbound.functionblocks.reboot;

import com.brarilix.southbound.functionblocks.BaseDto;

/**
 * A reboot carries no data.
 */
public class RebootDto implements BaseDto {
}
