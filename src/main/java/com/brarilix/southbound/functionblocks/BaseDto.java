package com.brarilix.southbound.functionblocks;

/**
 * Marker of the data that function blocks and implementations carry.
 */
public interface BaseDto {
}
