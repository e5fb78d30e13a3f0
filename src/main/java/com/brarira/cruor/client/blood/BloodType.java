/*
 * Immutable blood description with fresh and dried RGB colours and an amount factor; NONE and RED
 * are the built-in defaults.
 */
package com.brarira.cruor.client.blood;

public record BloodType(String name, int color, int dried, float amount, boolean bleeds, boolean flows) {

    public BloodType(String name, int color, int dried, float amount, boolean bleeds) {
        this(name, color, dried, amount, bleeds, bleeds);
    }

    /**
     * A type that does not bleed never flows, whatever flows value it was built with.
     */
    public boolean flows() {
        return bleeds && flows;
    }

    public static final BloodType NONE = new BloodType("none", 0, 0, 0, false);

    public static final BloodType RED = new BloodType("red", 0x8E1111, 0x4E140E, 1.0F, true);
}
