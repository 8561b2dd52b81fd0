/*
 * Carries a device's product family as a single string, with Lombok-generated constructors,
 * accessors, equals and hashCode.
 */
package com.brarilix.southbound.functionblocks.productfamily;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@EqualsAndHashCode
public class ProductFamilyDto implements BaseDto {
    String productFamily;
}
