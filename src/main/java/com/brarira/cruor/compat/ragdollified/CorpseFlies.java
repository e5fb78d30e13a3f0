package com.brarira.cruor.compat.ragdollified;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.sim.Flies;
import com.brarira.cruor.compat.Compat;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** Watches the ragdolls Ragdollified is drawing and sets flies on the ones that have been dead long enough. */
public final class CorpseFlies implements Compat.Ticker {
    private static final int MAX_PARTS = 10;
    /** Half-size given to every part when Ragdollified reports no boxes for a body. */
    private static final float GUESS_HALF = 0.12F;

    private final Ragdolls ragdolls;
    private final RagdollWatcher watcher;
    private final Flies flies;
    private final float[] positions = new float[MAX_PARTS * 3];
    private final float[] rotations = new float[MAX_PARTS * 4];
    private final float[] halves = new float[MAX_PARTS * 3];

    public CorpseFlies(Ragdolls ragdolls, RagdollWatcher watcher, Flies flies) {
        this.ragdolls = ragdolls;
        this.watcher = watcher;
        this.flies = flies;
    }

    @Override
    public void tick(ClientLevel level, long time) {
        if (!CruorClientConfig.FLIES.get()) {
            // While flies are off, they are cleared on every tick.
            flies.clear();
            return;
        }
        // Seconds to ticks at 20 per second; 60 gives 1200.
        int configured = CruorClientConfig.FLY_DELAY.get() * 20;
        watcher.dead(time, (id, dead, blood) -> {
            if (blood == null || !blood.flows()) {
                // Only bodies whose blood flows draw flies.
                return;
            }
            // The larger of the watcher's dead time and the ragdoll's own age.
            int ticks = Math.max(dead, ragdolls.age(id));
            // A ragdoll that despawns before the configured delay gets a third of its lifetime instead.
            // Bodies without flies yet are skipped until a second before the delay.
            int lifetime = ragdolls.lifetime(id);
            // A lifetime of 600 against a delay of 1200 gives 200. A lifetime of zero or below
            // keeps the configured delay.
            int delay = lifetime > 0 && lifetime < configured ? lifetime / 3 : configured;
            // delay - 20 is one second earlier. A body that already has flies keeps being
            // reported.
            if (ticks < delay - 20 && !flies.has(id)) {
                return;
            }
            int parts = ragdolls.boxes(id, positions, rotations, halves);
            // Without boxes, the pose supplies positions and rotations, and every part gets the
            // guessed half-size.
            if (parts == 0) {
                parts = ragdolls.pose(id, positions, rotations);
                Arrays.fill(halves, 0, parts * 3, GUESS_HALF);
            }
            // With no parts from either source, the body is not reported this tick.
            if (parts > 0) {
                flies.report(id, ticks, delay, ragdolls.settled(id), parts, positions, rotations, halves);
            }
        });
        flies.tick(level, Minecraft.m_91087_().f_91063_.m_109153_().m_90583_());
    }

    @Override
    public void clear() {
        flies.clear();
    }
}
