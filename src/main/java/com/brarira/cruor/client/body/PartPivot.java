package com.brarira.cruor.client.body;

/**
 * The pivot of the model part currently being drawn, recorded per quad by the vertex captures.
 */
public final class PartPivot {

    private PartPivot() {
    }

    /**
     * Only x carries the NaN mark; done leaves y and z at their last values, so readers must test
     * x.
     */
    static float x = Float.NaN; // NaN: not inside a part
    static float y;
    static float z;

    public static void drawing(float px, float py, float pz) {
        x = px;
        y = py;
        z = pz;
    }

    public static void done() {
        x = Float.NaN;
    }
}
