package com.brarira.cruor.client.body;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job 11: a face keeps its copy of the wound texture from draw to draw while its pivot drifts. */
class SharedUvsTest {
    @Test
    void aDriftingFaceKeepsItsCopyAndAnotherFaceTakesTheNext() {
        SharedUvs.Layout layout = new SharedUvs.Layout();
        for (int draw = 1; draw <= 4; draw++) assertEquals(0, layout.rank(7L, draw * 0.01F, 0, 0, draw));
        // In the same draw, a second face on the same rectangle may not take the first one's copy.
        assertEquals(1, layout.rank(7L, 1, 0, 0, 4));
    }
}
