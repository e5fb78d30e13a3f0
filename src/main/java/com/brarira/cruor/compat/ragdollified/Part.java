package com.brarira.cruor.compat.ragdollified;

import java.util.ArrayList;
import java.util.List;

/**
 * Ragdollified's body parts, each with a bit in a body's severed mask.
 */
public enum Part {
    /**
     * index is the bit position in the severed mask. For example, TORSO is 1 << 0 = 1 and
     * RIGHT_ARM is 1 << 5 = 32.
     */
    TORSO(0),
    HEAD(1),
    LEFT_LEG(2),
    RIGHT_LEG(3),
    LEFT_ARM(4),
    RIGHT_ARM(5);

    /** The bit each part takes within a body's mask. */
    public final int index;

    Part(int index) {
        this.index = index;
    }

    public int bit() {
        return 1 << index;
    }

    /** Everything but the torso comes off. */
    public boolean severable() {
        return this != TORSO;
    }

    /**
     * Bits above 5 are ignored, and parts come back in declaration order. For example, 12 (0b1100)
     * gives LEFT_LEG and RIGHT_LEG, and 0 gives an empty list.
     */
    public static List<Part> fromMask(int mask) {
        List<Part> parts = new ArrayList<>();
        for (Part part : values()) if ((mask & part.bit()) != 0) parts.add(part);
        return parts;
    }

    /** The part behind Ragdollified's own enum, matched by name so it does not have to be linked. */
    public static Part of(Object ragdollPart) {
        // A null, a non-enum or an unknown name gives null, which never equals any Part.
        if (!(ragdollPart instanceof Enum<?> constant)) return null;
        for (Part part : values()) if (part.name().equals(constant.name())) return part;
        return null;
    }
}
