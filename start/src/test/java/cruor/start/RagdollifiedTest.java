/*
 * Tests a zombie's corpse with the ragdoll mod, its amputation and add-on mods, and the gun mod
 * listed in cruor.mods. Most tests kill the zombie with one 30-damage sword blow and then read
 * droplets, pools, wounds, smears, shields and flies through ClientBlood, or parse the droplet
 * count from a command's text. Before each test fresh() clears the ragdoll and amputation state,
 * gives both the client and server player a diamond sword, resets the game and runs ten ticks.
 * Death pools are turned on once for the whole class.
 */
package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.compat.ragdollified.Corpses;
import com.brarira.cruor.compat.ragdollified.Drags;
import com.brarira.cruor.hit.DamageCategory;
import com.brarira.ragdollified.client.ClientRagdollManager;
import com.brarira.ragdollifiedamp.client.ClientAmputationState;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 20-22 and TacZ guns (23): the zombie's corpse with the ragdoll mod and its add-ons loaded. */
class RagdollifiedTest {
    static {
        System.setProperty("cruor.mods", "ragdollifiedamp,ragdollified,ragdollifiedmc,tacz");
    }

    /**
     * Read once when the class loads; every test looks up the zombie's ragdoll and its flies under
     * this same number.
     */
    static final int ID = Game.START.clientMob.m_19879_();

    @BeforeAll
    static void deathPools() {
        CruorClientConfig.DEATH_POOLS.set(true);
    }

    @BeforeEach
    void reset() throws Exception {
        fresh();
    }

    static void fresh() throws Exception {
        // Ragdolls and amputations are cleared before the reset, so no corpse or cut carries over
        // from the test before.
        ClientRagdollManager.clear();
        ClientAmputationState.clear();
        // The sword goes to both the client's and the server's player, so the kills and the gun
        // test start from the same held item on each side.
        Game.START.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        Game.START.serverPlayer.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        Game.reset();
        Game.run("tick 10");
    }

    /** Kills the zombie with one sword blow and lets its corpse lie for {@code ticks}. */
    static void kill(int ticks) throws Exception {
        Game.run("damage 30 sword", "tick " + ticks);
    }

    /**
     * Takes the number before " droplets" from a command's output, e.g. "hit: 18 droplets\n" gives
     * 18; the greedy leading .* picks the last such number. Output with no match stays whole, and
     * parseInt then throws NumberFormatException.
     */
    static int droplets(String output) {
        return Integer.parseInt(output.replaceAll("(?s).*: (\\d+) droplets.*", "$1"));
    }

    @Test
    void deadMobLeavesCorpseThatBleedsAndPoolsUnderIt() throws Exception {
        Game.run("damage 30 sword", "tick 41");
        // The first joint of the pose is taken as the torso, and a wet pool must lie within 0.6
        // blocks of it on both x and z.
        Vector3f torso = ClientRagdollManager.get(ID).pose()[0].position;
        assertTrue(ClientBlood.SPLATTER.wetPools().stream()
                .anyMatch(pool -> Math.abs(pool.x - torso.x) < 0.6 && Math.abs(pool.z - torso.z) < 0.6));
        // The hit's spray has landed by now; what flies is the corpse's dripping.
        int drips = 0;
        // Ten single ticks, each followed by stats, and the droplet counts they report are summed.
        for (int i = 0; i < 10; i++) drips += droplets(Game.run("tick", "stats"));
        assertTrue(drips > 0);
    }

    @Test
    void corpseDripsDecay() throws Exception {
        kill(20);
        // Droplet counts are summed over 60 ticks from tick 20 after the kill, and again over 60
        // ticks after 400 more; with early at 400, late must be 99 or less.
        int early = 0, late = 0;
        for (int i = 0; i < 60; i++) {
            Game.run("tick");
            early += ClientBlood.DROPLETS.count();
        }
        Game.run("tick 400");
        for (int i = 0; i < 60; i++) {
            Game.run("tick");
            late += ClientBlood.DROPLETS.count();
        }
        assertTrue(early > 0 && late * 4 < early, early + " then " + late);
    }

    @Test
    void severedPartSpurtsFromAStumpOpenedOnce() throws Exception {
        kill(20);
        int wounds = ClientBlood.BODIES.corpse(Game.START.clientMob).wounds().size();
        int before = ClientBlood.DROPLETS.count();
        // The cut opens with a spray of 18 droplets, beside the corpse's few drips.
        assertTrue(droplets(Game.run("sever HEAD")) > before + 9);
        // Severing the same head again must not open a second stump: after 150 ticks the wound
        // count is one more than before the first cut.
        Game.run("sever HEAD");
        Game.run("tick 150");
        assertEquals(wounds + 1, ClientBlood.BODIES.corpse(Game.START.clientMob).wounds().size());
    }

    @Test
    void hittingCorpseAndItsLimbSprays() throws Exception {
        kill(20);
        assertTrue(droplets(Game.run("hit")) > 0);
        Game.run("sever RIGHT_LEG");
        assertTrue(droplets(Game.run("hit limb")) > 0);
        assertTrue(droplets(Game.run("blade")) > 0);
    }

    @Test
    void impulseNotAppliedMakesNoBlood() throws Exception {
        kill(20);
        Vector3f torso = ClientRagdollManager.get(ID).pose()[0].position;
        int before = ClientBlood.DROPLETS.count();
        // With the flag false the strike is not applied, so the droplet count must stay at what it
        // was before.
        Corpses.struck(ID, 0, -10, 0, false, torso.x, torso.y, torso.z);
        assertEquals(before, ClientBlood.DROPLETS.count());
    }

    @Test
    void gunHitCountsAsGun() throws Exception {
        kill(20);
        // The sword hit is the baseline; with a sword hit of 10 droplets, the gun hit needs at
        // least 31.
        int sword = droplets(Game.run("hit"));
        assertEquals("holding a gun: counts as a gun\n", Game.run("gun"));
        // A diamond sword is not a gun, so the gun category comes from the item the gun command
        // put in hand.
        assertFalse(DamageCategory.isGun(new ItemStack(Items.DIAMOND_SWORD)));
        // A swing with a gun is a point-blank shot: harder, and with gunshot mist.
        assertTrue(droplets(Game.run("hit")) > 3 * sword);
    }

    @Test
    void draggedCorpseSmears() throws Exception {
        kill(20);
        // Drags.laid is a running static count, so smears are measured as the change across the
        // drag.
        int laid = Drags.laid, stains = ClientBlood.STAINS.count();
        assertTrue(Game.run("drag 1.5 0").matches("dragged the corpse for 15 ticks: [1-9]\\d* smears\n"));
        // Each smear is a stain on the floor, beside the drips.
        assertTrue(Drags.laid > laid && ClientBlood.STAINS.count() - stains >= Drags.laid - laid);
    }

    @Test
    void dropletsRunOffTheCorpse() throws Exception {
        kill(20);
        Game.run("tick 100");
        // One hundred ticks after the kill six shields stand; a droplet spawned 0.6 above the
        // torso and falling at 0.2 per tick must raise the deflected count within five ticks.
        assertEquals(6, ClientBlood.DROPLETS.shields().count());
        int deflected = ClientBlood.DROPLETS.shields().deflected;
        Vector3f torso = ClientRagdollManager.get(ID).pose()[0].position;
        ClientBlood.DROPLETS.spawn(torso.x, torso.y + 0.6, torso.z, 0, -0.2f, 0, 0.03f, 0x8A0303, 0x3A0A06, 1);
        Game.run("tick 5");
        assertTrue(ClientBlood.DROPLETS.shields().deflected > deflected);
    }

    @Test
    void fliesGatherOverOldCorpseOnly() throws Exception {
        kill(20);
        // At age 200 the corpse has no flies; at age 1200 it has some, and the command must not
        // report zero.
        Game.run("age 200");
        assertFalse(ClientBlood.FLIES.has(ID));
        String flies = Game.run("age 1200");
        assertTrue(ClientBlood.FLIES.has(ID) && !flies.startsWith("0 flies"), flies);
        // With flies switched off they are gone after one tick; the finally turns them back on for
        // later tests.
        CruorClientConfig.FLIES.set(false);
        try {
            Game.run("tick");
            assertFalse(ClientBlood.FLIES.has(ID));
        } finally {
            CruorClientConfig.FLIES.set(true);
        }
    }

    @Test
    void cutLimbOfLivingMobBleeds() throws Exception {
        int before = ClientBlood.DROPLETS.count();
        // Before the cut the living mob has no body entry; the cut itself creates one.
        assertNull(ClientBlood.BODIES.corpse(Game.START.clientMob));
        assertTrue(droplets(Game.run("cut LEFT_ARM")) > before);
        assertNotNull(ClientBlood.BODIES.corpse(Game.START.clientMob), "the cut is a wound on the living body");
    }
}
