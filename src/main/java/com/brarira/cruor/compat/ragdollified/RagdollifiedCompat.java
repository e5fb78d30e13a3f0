/*
 * Wires up the Ragdollified integration. It finds the mod's API and limb access, builds Stumps,
 * Corpses, RagdollWatcher, BodyBoxes and CorpseFlies on them, and links the shared blood systems
 * to them. A ReflectiveOperationException from either find escapes before any hook or listener is
 * registered.
 */
package com.brarira.cruor.compat.ragdollified;

import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.body.CorpseSkins;
import com.brarira.cruor.compat.Compat;
import com.brarira.cruor.compat.ragdollifiedamputation.AmputationWatcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

public final class RagdollifiedCompat {

    private RagdollifiedCompat() {}

    /**
     * Builds the tickers for Ragdollified, plus the amputation watcher when
     * Ragdollified Amputation is installed.
     */
    public static List<Compat.Ticker> create(boolean amputation) throws ReflectiveOperationException {
        var api = Ragdolls.find();
        var limbs = Limbs.find();
        var stumps = new Stumps(ClientBlood.DROPLETS, api, limbs);
        ClientBlood.SPRAY.follow(api::pose);
        var corpses = new Corpses(api, ClientBlood.DROPLETS, limbs);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Corpses::swung);
        var ragdolls = new RagdollWatcher(api, stumps, corpses);
        corpses.bloodOf(ragdolls::blood);
        // A body's blood stays while Ragdollified still has it or a corpse skin owns it.
        ClientBlood.BODIES.keepWhile(id -> api.has(id) || CorpseSkins.owned(id));

        // Compat.tick runs these in list order: the amputation watcher, then ragdolls, corpses,
        // stumps, body boxes and flies. Stumps therefore ticks after the severs reported earlier in
        // the same tick.
        List<Compat.Ticker> tickers = new ArrayList<>();
        if (amputation) {
            var living = AmputationWatcher.create(api, stumps);
            // create may return null. Amputation is then skipped, and lostAlive keeps its default
            // of no limbs.
            if (living != null) {
                tickers.add(living);
                // Limbs it took while alive aren't opened again by the ragdoll watcher.
                ragdolls.lostAlive(living::lostAlive);
            }
        }
        tickers.add(ragdolls);
        tickers.add(corpses);
        tickers.add(stumps);
        // The boxes go to the shields the droplets fly against, and drag the corpses' blood along.
        tickers.add(new BodyBoxes(api, ClientBlood.DROPLETS.shields(), corpses));
        tickers.add(new CorpseFlies(api, ragdolls, ClientBlood.FLIES));
        return tickers;
    }
}
