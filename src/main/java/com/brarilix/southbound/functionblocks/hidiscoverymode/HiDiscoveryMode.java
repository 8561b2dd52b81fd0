package com.brarilix.southbound.functionblocks.hidiscoverymode;

import java.util.Arrays;

import lombok.Getter;

/**
 * The HiDiscovery setting as the MIB keeps it: operation 1 on, 2 off; mode 1 read-write,
 * 2 read-only. An operation of 2 is off whatever the mode.
 */
@Getter
public enum HiDiscoveryMode {
    READ_WRITE(1, 1), READ_ONLY(1, 2), OFF(2, 2);

    private final int operation;
    private final int mode;

    HiDiscoveryMode(int operation, int mode) {
        this.operation = operation;
        this.mode = mode;
    }

    public static HiDiscoveryMode fromOperationAndMode(int operation, int mode) {
        return Arrays.stream(values())
                .filter(value -> value.operation == operation && (operation == OFF.operation || value.mode == mode))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("operation " + operation + ", mode " + mode));
    }
}
